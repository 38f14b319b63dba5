/*
 * Stand-in of the platform's base class of business-rule validators: the host sets the operate
 * key and the bills, calls validate() and reads back each message with its level and its bill.
 */
package kd.bd.gbs.core.bizrule.validate.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractBizRuleBaseValidator {
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<Message> messages = new ArrayList<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String msg) {
        messages.add(new Message(dataEntity, "error", msg));
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String msg) {
        messages.add(new Message(dataEntity, "fatal", msg));
    }

    public static class Message {
        public final ExtendedDataEntity dataEntity;
        public final String level;
        public final String text;

        Message(ExtendedDataEntity dataEntity, String level, String text) {
            this.dataEntity = dataEntity;
            this.level = level;
            this.text = text;
        }
    }
}
