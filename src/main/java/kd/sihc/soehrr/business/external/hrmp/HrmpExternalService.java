/*
 * Reads person contact rows and system-user rows through two static HR service helpers and
 * reshapes them into nested maps keyed by person id. queryEmployeeInfo turns the "identifyId" list
 * into longs, queries contacts with one IN filter, and groups the phone and business email rows
 * under each person id string. getUserIdByPersonInfo queries users by the "person" id list and
 * wraps a person-to-user map under a "data" key. Both methods are stateless and share only the
 * helpers.
 */
package kd.sihc.soehrr.business.external.hrmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息外部服务：人员的联系方式、人员对应的系统用户
 */
public final class HrmpExternalService {

    private static final String PER_CONTACT = "hrpi_percontact";

    private static final HRBaseServiceHelper PER_CONTACT_HELPER = new HRBaseServiceHelper(PER_CONTACT);

    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");

    private HrmpExternalService() {
    }

    /**
     * 按人员id（identifyId）查询人员信息：人员id → {hrpi_percontact → [{phone, busemail}]}
     */
    public static Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> param) {
        // Null ids are dropped and every other element is parsed through toString, so Integer,
        // Long or numeric strings all work, while a non-numeric value throws
        // NumberFormatException; a missing "identifyId" key ends in a NullPointerException.
        List<Long> personIds = ((List<?>) param.get("identifyId")).stream().filter(Objects::nonNull)
                .map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        DynamicObject[] contacts = PER_CONTACT_HELPER.query("person,phone,busemail",
                new QFilter("person", QCP.in, personIds).toArray());
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (DynamicObject contact : contacts) {
            // Keys are the person id as a string, e.g. person 1001 becomes "1001"; persons with no
            // contact row get no entry at all.
            Map<String, Object> info = result.computeIfAbsent(String.valueOf(contact.getLong("person")),
                    k -> new HashMap<>(2));
            // The inner map holds only the contact-entity key, and its value is a list because one
            // person can have several contact rows, each appended in query order.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) info.computeIfAbsent(PER_CONTACT,
                    k -> new ArrayList<>());
            Map<String, Object> row = new HashMap<>(2);
            row.put("phone", contact.getString("phone"));
            row.put("busemail", contact.getString("busemail"));
            list.add(row);
        }
        return result;
    }

    /**
     * 人员对应的系统用户：{data → {人员id → {user → 用户id}}}
     */
    public static Map<String, Map<Long, Map<String, Long>>> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        DynamicObject[] users = USER_HELPER.query("id,person",
                new QFilter("person", QCP.in, idMaps.get("person")).toArray());
        Map<Long, Map<String, Long>> data = new HashMap<>(16);
        for (DynamicObject user : users) {
            Map<String, Long> info = new HashMap<>(1);
            // getPkValue is cast to Long, which relies on the user entity having a long primary
            // key.
            info.put("user", (Long) user.getPkValue());
            // If two users point to the same person, the later row overwrites the earlier one, so
            // each person maps to exactly one user id.
            data.put(user.getLong("person"), info);
        }
        Map<String, Map<Long, Map<String, Long>>> result = new HashMap<>(1);
        result.put("data", data);
        return result;
    }
}
