/*
 * Covers the message send view used when publishing, urging, sending back and enabling collect
 * tasks. setUp builds org units, employees with contacts, a fill unit plan naming notifiers per
 * unit, and one template with its variables per use scene; the parameteroptype given to the view
 * picks the scene. The view's notifier rows, the stored sentmessage records and the tags saved on
 * tasks and schemes are what the tests compare. Records take ids in the order they are created, so
 * the ids below point at rows made in setUp or at the start of a test.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Out;
import host.Shell;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MsgSendTest {
    // units 集团 > 华南 (S), 华东 (E); employees 张三 (E), 李四, 王五 (left), 赵六 (S); plan, templates per scene
    private static final long S = 100003L;
    private static final long E = 100004L;
    // a collect task in progress, its pending task of 华东 and its task of 华南 (status set per test, reported by 赵六)
    private static final String TASK = "data soehrr_collecttask {\"number\":\"CT01\",\"name\":\"人员季报\","
            + "\"disunit\":100002,\"org\":100001,\"reportclassify\":100005,\"starttime\":\"2024-01-01\","
            + "\"endtime\":\"2030-12-31\",\"status\":\"B\"}";
    /**
     * Created first in a test, TASK takes id 100028, the first after setUp's records, which the
     * fill task lines use as solution; TASK_E, for unit 100004, then takes 100029.
     */
    private static final String TASK_E = "data soehrr_filltask {\"solution\":100028,\"exeunit\":100004,\"taskstatus\":\"A\"}";

    @Before
    public void setUp() {
        Out.echo = false;
        Host.reset();
        // The plan names employee 100007 for unit 100004 and 100008 and 100009 for unit 100003;
        // 100009 has business status 2 and is left out of every notifier list below. The users
        // 100014 and 100015 belong to persons 9001 and 9002 and receive system messages. Template
        // channels per scene: 1 has 0,2, 2 has 1, 3 has 2 and 4 has 0.
        Shell.run("data bos_org {\"number\":\"BU01\"}",
                "data haos_adminorghr {\"number\":\"G\",\"name\":\"集团\",\"sortcode\":\"01\",\"iscurrentversion\":\"1\"}",
                "data haos_adminorghr {\"number\":\"S\",\"name\":\"华南\",\"sortcode\":\"01002\",\"iscurrentversion\":\"1\"}",
                "data haos_adminorghr {\"number\":\"E\",\"name\":\"华东\",\"sortcode\":\"01001\",\"iscurrentversion\":\"1\"}",
                "data soehrr_reportclassify {\"number\":\"RC01\",\"name\":\"人员统计\"}",
                "data soehrr_rpttpl {\"number\":\"T1\",\"reportclassify\":100005,\"status\":\"C\",\"enable\":\"1\"}",
                employee("张三", 9001, E, "1"), employee("李四", 9002, S, "1"), employee("王五", 9003, S, "2"),
                employee("赵六", 9004, S, "1"),
                "data hrpi_percontact {\"person\":9001,\"phone\":\"131\",\"busemail\":\"zs@corp.cn\"}",
                "data hrpi_percontact {\"person\":9002,\"phone\":\"132\",\"busemail\":\"ls@corp.cn\"}",
                "data hrpi_percontact {\"person\":9004,\"phone\":\"134\",\"busemail\":\"zl@corp.cn\"}",
                "data bos_user {\"person\":9001}", "data bos_user {\"person\":9002}",
                "data soehrr_fillunitplan {\"reportclassify\":[100005],\"entryentity\":[{\"exeunit\":100004,"
                        + "\"msgnotifier\":[100007]},{\"exeunit\":100003,\"msgnotifier\":[100008,100009]}]}",
                variable(1, "notifiername", "通知人"), variable(1, "colltaskname", "采集任务名称"),
                variable(1, "endtime", "截止时间"),
                template(1, 4010, "0,2,", "\"emailtheme\":\"填报通知\",\"emailtemplate\":\"<p>{通知人}：请于{截止时间}前填报{采集任务名称}。</p>\","
                        + "\"smstemplate\":\"\",\"systemplate\":\"请填报{采集任务名称}。\""),
                variable(2, "notifiername", "通知人"), template(2, 4020, "1,", "\"smstemplate\":\"{通知人}：请尽快上报。\""),
                variable(3, "notifiername", "通知人"), template(3, 4030, "2,", "\"systemplate\":\"{通知人}：任务已打回。\""),
                template(4, 4040, "0,", "\"emailtheme\":\"周期通知\",\"emailtemplate\":\"<p>请填报。</p>\""));
    }

    private static String employee(String name, int person, long unit, String status) {
        // An employee query row with person id and name, admin org and business status.
        return "data hrpi_employeef7query {\"name\":\"" + name + "\",\"person\":{\"id\":" + person + ",\"name\":\"" + name
                + "\"},\"adminorg\":" + unit + ",\"businessstatus\":\"" + status + "\"}";
    }

    private static String variable(int scene, String field, String name) {
        return "data soebs_tempvariable {\"usescene\":" + scene + ",\"fieldname\":\"" + field + "\",\"name\":\"" + name + "\"}";
    }

    private static String template(int scene, int statusNumber, String channels, String bodies) {
        // The template number is MT followed by the scene, which a saved tag names as tempNumber.
        return "data soebs_msgtemplate {\"number\":\"MT" + scene + "\",\"createorg\":100001,\"enable\":\"1\",\"usescene\":"
                + "{\"id\":" + scene + ",\"statusnumber\":" + statusNumber + "},\"sendchannel\":\"" + channels + "\"," + bodies + "}";
    }

    private static List<String> sent() {
        // Each sent message as channel, receiver and content, sorted so assertions don't depend on
        // send order.
        return Store.query("soebs_sentmessage").stream()
                .map(m -> m.getString("channel") + " " + m.get("receiver") + " " + m.getString("content"))
                .sorted().collect(Collectors.toList());
    }

    private static String notifiers() {
        // Each notifier row as exeunit id, a colon and the notifier names joined by commas, with
        // rows joined by spaces.
        return Host.top().getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("exeunit") + ":" + r.getDynamicObjectCollection("msgnotifier").stream()
                        .map(n -> n.getString("fbasedataid.name")).collect(Collectors.joining(",")))
                .collect(Collectors.joining(" "));
    }

    @Test
    public void publishSendsEveryNotifierOnEveryChannel() {
        // With ismsg set, publishing opens the send view before the task is published.
        Shell.run("open soehrr_collecttask", "set number \"CT01\"", "set name \"人员季报\"", "set reportclassify 100005",
                "set endtime \"2030-12-31\"", "set ismsg true", "op publish");
        assertTrue(Out.has("[form] open soehrr_msgsendview_inh"));
        // Unit 100003's plan row names two employees, but only the one still employed is offered.
        assertEquals(E + ":张三 " + S + ":李四", notifiers());
        Shell.run("op send");
        List<String> sent = sent();
        // Two notifiers times the publish template's two channels give four messages: email goes
        // to the business email and system messages to the user id.
        assertEquals(4, sent.size());
        assertEquals("EMAIL ls@corp.cn <p>李四：请于2030-12-31前填报人员季报。</p>", sent.get(0));
        // Sorted last is the system message to user 100015 with the variable replaced by the task
        // name.
        assertEquals("MC 100015 请填报人员季报。", sent.get(3));
        // After sending, publishing finishes and opens the task details.
        assertTrue(Out.has("[form] open soehrr_clcttaskdet") && Out.has("[success] 发布成功。"));
    }

    @Test
    public void timedPublishKeepsTheMessagesOnTheTasks() {
        // A start time still to come makes this a timed publish: nothing is sent now, and each of
        // the two fill tasks, one per plan unit, keeps the message settings in msgcontent_tag.
        Shell.run("open soehrr_collecttask", "set number \"CT01\"", "set reportclassify 100005", "set starttime \"2030-01-01\"",
                "set endtime \"2030-12-31\"", "set ismsg true", "op publish", "click save");
        assertTrue(sent().isEmpty());
        List<DynamicObject> tasks = Store.query("soehrr_filltask");
        assertEquals(2, tasks.size());
        for (DynamicObject task : tasks) {
            assertTrue(task.getString("msgcontent_tag").contains("\"messageChannel\":\"MC\""));
        }
        assertTrue(Out.has("[success] 定时发布成功。"));
    }

    @Test
    public void urgeGoesToTheReporterOfASentBackTaskAndIsThrottled() {
        // The task of unit 100003 is sent back, status C, and has a reporter, employee 100010; the
        // caller page hosts the send view.
        Shell.run(TASK, TASK_E, "data soehrr_filltask {\"solution\":100028,\"exeunit\":100003,\"taskstatus\":\"C\","
                + "\"reportperson\":100010}", "open caller", "child soehrr_msgsendview_inh {\"parameteroptype\":\"urgent\","
                + "\"id\":[100030,100029]}");
        // For the sent back task the reporter replaces the plan's notifiers, while the pending
        // task keeps its plan notifier.
        assertEquals(E + ":张三 " + S + ":赵六", notifiers());
        // The second urge targets task 100030 again right after the first.
        Shell.run("op send", "close", "child soehrr_msgsendview_inh {\"parameteroptype\":\"urgent\",\"id\":[100030]}",
                "op send");
        // The urge template only has SMS, sent to each phone; the repeated urge sends nothing more
        // and gives the wait tip.
        assertEquals("[SMS 131 张三：请尽快上报。, SMS 134 赵六：请尽快上报。]", sent().toString());
        assertTrue(Out.has("[tip] 操作太频繁，请五分钟后再试。"));
    }

    @Test
    public void sendBackNeedsAReasonAndMessagesTheReporter() {
        // The reported task, id 100029, is sent back from a nested child page through the plain
        // send view.
        Shell.run(TASK, "data soehrr_filltask {\"solution\":100028,\"exeunit\":100004,\"taskstatus\":\"B\",\"reportperson\":100007}",
                "open caller", "child caller", "child soehrr_msgsendview {\"parameteroptype\":\"repulse\",\"id\":100029}",
                "click besure");
        // Confirming without a reason is refused.
        assertTrue(Out.has("[tip] 请按要求填写“打回原因”。"));
        Shell.run("set rejectreason \"人数有误\"", "click besure");
        // The message goes as a system message to user 100014, the user of the reporter's person.
        assertEquals("[MC 100014 张三：任务已打回。]", sent().toString());
        // The repulse operation then runs on the task and sets status C.
        assertTrue(Out.has("[success] 打回成功。") && Out.has("[op] soehrr_filltask repulse ok"));
        assertEquals("C", Store.load("soehrr_filltask", 100029L).getString("taskstatus"));
    }

    @Test
    public void enableStoresTheMessageSettingsOnTheScheme() {
        // The scheme takes id 100028 and lists unit 100004 in two fill objects, yet the notifier
        // rows show each unit once.
        Shell.run("data soehrr_cyccollecttask {\"disunit\":100002,\"reportclassify\":100005,\"taskfillobjs\":"
                + "[{\"fillunits\":[100003,100004]},{\"fillunits\":[100004]}]}", "open caller",
                "child soehrr_msgsendview_inh {\"parameteroptype\":\"enable\",\"id\":100028}");
        assertEquals(E + ":张三 " + S + ":李四", notifiers());
        Shell.run("click previewlbl");
        // The preview shows the scene 4 template, the one for enabling.
        assertTrue(Out.lines().stream().anyMatch(l -> l.startsWith("[form] open soebs_msgpreview") && l.contains("<p>请填报。</p>")));
        Shell.run("op send");
        String tag = Store.load("soehrr_cyccollecttask", 100028L).getString("msgcontent_tag");
        // Enabling stores the receivers per unit and the template number on the scheme instead of
        // sending anything.
        assertTrue(tag.contains("\"recieverInfo\":{100003:[100008],100004:[100007]}") && tag.contains("\"tempNumber\":\"MT4\""));
        assertTrue(sent().isEmpty() && Out.has("[success] 保存成功。"));
    }

    @Test
    public void variablesAreInsertedAndReplacedInThePreview() {
        // Setting sms shows the SMS tab; clicking a variable label inserts its placeholder into
        // that channel's template, and the preview replaces placeholders with task and notifier
        // values.
        Shell.run(TASK, TASK_E, "open soehrr_msgsendview_inh {\"parameteroptype\":\"publish\",\"id\":100028}",
                "set sms true", "click labelsms_colltaskname", "click labelemail_notifiername", "click previewlbl");
        assertTrue(Out.has("[visible] soehrr_msgsendview_inh smstabpage = true"));
        assertTrue(Out.has("emailtemplate.insertText [\"{通知人}\"]"));
        // The SMS body made only of the task name variable previews as the task name.
        assertTrue(Out.has("[form] open soebs_msgpreview") && Out.has("\"smstemplate\":\"人员季报\""));
        assertTrue(Out.has("\"emailtemplate\":\"<p>张三：请于2030-12-31前填报人员季报。</p>\""));
    }

    @Test
    public void sendChecksLengthsChannelsAndPermission() {
        // An email subject of 31 characters exceeds the 30 character limit.
        Shell.run(TASK, TASK_E, "open soehrr_msgsendview_inh {\"parameteroptype\":\"publish\",\"id\":100028}",
                "set emailtheme \"" + new String(new char[31]).replace('\0', '题') + "\"", "op send");
        assertTrue(Out.has("[error] 邮件主题不能超过30个字符。"));
        // 451 characters exceeds the 450 character SMS limit.
        Shell.run("set emailtheme \"填报通知\"", "set sms true",
                "set smstemplate \"" + new String(new char[451]).replace('\0', '字') + "\"", "op send");
        assertTrue(Out.has("[error] 短信模板内容不能超过450个字符。"));
        // With SMS on, an empty SMS body is refused.
        Shell.run("set smstemplate \"\"", "op send");
        assertTrue(Out.has("[tip] 请按要求填写“正文”。"));
        // All three channels off is refused.
        Shell.run("set sms false", "set email false", "set sys false", "op send");
        assertTrue(Out.has("[tip] 请按要求填写“通知方式”。"));
        // A permission grant with no items takes away the publish right on collect tasks, so send
        // is refused and nothing is stored.
        Shell.run("set sys true", "data perm_grant {\"dim\":\"permitem\",\"entity\":\"soehrr_collecttask\",\"items\":[]}",
                "op send");
        assertTrue(Out.has("[error] 无“采集任务”的“发布”权限，请联系管理员。"));
        assertFalse(Out.has("[op] send ok"));
        assertTrue(sent().isEmpty());
    }
}
