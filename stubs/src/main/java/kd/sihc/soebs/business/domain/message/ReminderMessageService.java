// Stand-in for another application's message sender: nothing is mailed; each message is recorded
// (rows of entity soebs_sentmessage) and printed: channel, receiver, title, content.
package kd.sihc.soebs.business.domain.message;

import java.util.List;

import host.Meta;
import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.MessageChannels;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public final class ReminderMessageService {
    private ReminderMessageService() {
    }

    public static void batchSendMessage(List<MessageContentDO> messages) {
        for (MessageContentDO msg : messages) {
            MessageChannels channel = msg.getMessageChannel();
            Object receiver = channel == MessageChannels.EMAIL ? msg.getReceiverEmail()
                    : channel == MessageChannels.SMS ? msg.getReceiverPhone() : msg.getSystemId();
            String title = channel == MessageChannels.EMAIL ? msg.getEmailTitle()
                    : channel == MessageChannels.MC ? msg.getSystemTitle() : "";
            DynamicObject row = new DynamicObject(Meta.type("soebs_sentmessage"));
            row.set("channel", channel.name());
            row.set("receiver", receiver);
            row.set("title", title);
            row.set("content", msg.getMessageContent());
            row.set("botype", msg.getBoType());
            row.set("busobjid", msg.getBusObjId() == null || msg.getBusObjId().isEmpty() ? null : msg.getBusObjId().get(0));
            Store.save(row);
            Out.line("[sent] " + channel + " to " + receiver + " | " + title + " | " + msg.getMessageContent());
        }
    }
}
