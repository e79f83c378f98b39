// Stand-in for another application's message to send: channel, receiver, title, content, business object.
package kd.sihc.soebs.common.constants.dto.message;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.message.api.MessageChannels;

public class MessageContentDO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String boType;
    private List<?> busObjId;
    private MessageChannels messageChannel;
    private String emailTitle;
    private String messageContent;
    private String receiverEmail;
    private String receiverPhone;
    private Long systemId;
    private String systemTitle;
    private Map<String, Object> customParams;

    public String getBoType() {
        return boType;
    }

    public void setBoType(String boType) {
        this.boType = boType;
    }

    public List<?> getBusObjId() {
        return busObjId;
    }

    public void setBusObjId(List<?> busObjId) {
        this.busObjId = busObjId;
    }

    public MessageChannels getMessageChannel() {
        return messageChannel;
    }

    public void setMessageChannel(MessageChannels messageChannel) {
        this.messageChannel = messageChannel;
    }

    public String getEmailTitle() {
        return emailTitle;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getSystemTitle() {
        return systemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        this.systemTitle = systemTitle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
