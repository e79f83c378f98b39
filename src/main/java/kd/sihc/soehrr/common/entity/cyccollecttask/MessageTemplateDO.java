/*
 * Plain data holder for the notification settings saved when a cycle collect plan is enabled: a
 * map from fill unit id to recipient ids, three channel flags, per-channel texts, a usage scene id
 * and a template number. It has only fields and accessors, with no validation and no defaults
 * beyond Java's.
 */
package kd.sihc.soehrr.common.entity.cyccollecttask;

import java.util.List;
import java.util.Map;

/**
 * 周期采集方案启用时保存的消息设置：各填报单位的通知人、通知方式、主题、正文、使用场景和模板编码
 */
public class MessageTemplateDO {

    /** 填报单位id → 通知人id */
    private Map<Long, List<Long>> recieverInfo;

    /**
     * Email channel flag, paired with emailTitle and emailContent.
     */
    private boolean email;

    /**
     * SMS channel flag, paired with smsContent.
     */
    private boolean sms;

    /**
     * System message channel flag, paired with systemContent.
     */
    private boolean sys;

    private String emailTitle;

    private String emailContent;

    private String smsContent;

    private String systemContent;

    /**
     * A primitive long, so an unset scene reads as 0 rather than null.
     */
    private long usesceneId;

    private String tempNumber;

    /**
     * The map may be null until it is set, and it is returned as stored, without a copy.
     */
    public Map<Long, List<Long>> getRecieverInfo() {
        return recieverInfo;
    }

    public void setRecieverInfo(Map<Long, List<Long>> recieverInfo) {
        this.recieverInfo = recieverInfo;
    }

    /**
     * Under JavaBeans naming, getEMAIL and setEMAIL describe a property "EMAIL", not "email";
     * getSMS and getSYS follow the same pattern.
     */
    public boolean getEMAIL() {
        return email;
    }

    public void setEMAIL(boolean email) {
        this.email = email;
    }

    public boolean getSMS() {
        return sms;
    }

    public void setSMS(boolean sms) {
        this.sms = sms;
    }

    public boolean getSYS() {
        return sys;
    }

    public void setSYS(boolean sys) {
        this.sys = sys;
    }

    public String getEmailTitle() {
        return emailTitle;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public String getSystemContent() {
        return systemContent;
    }

    public void setSystemContent(String systemContent) {
        this.systemContent = systemContent;
    }

    public long getUsesceneId() {
        return usesceneId;
    }

    public void setUsesceneId(long usesceneId) {
        this.usesceneId = usesceneId;
    }

    public String getTempNumber() {
        return tempNumber;
    }

    public void setTempNumber(String tempNumber) {
        this.tempNumber = tempNumber;
    }
}
