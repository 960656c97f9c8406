/*
 * Converts decoded JSON maps into Service objects and their Templates. loadServices passes each
 * list element through loadService. loadService throws on missing or malformed required fields,
 * while the creation date and the template's parameter groups are parsed leniently: failures are
 * reported and defaults are kept. loadTemplate builds three parameter groups (admin, user and
 * membership), each from a term map inside the template; only admin terms take values, which come
 * from the service's "data_admin" map.
 */
package com.lanteren.datingpro.modules.services.models;

import com.lanteren.application.Base;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class ServiceFabric {

    /**
     * One formatter is shared by every call. It expects 24-hour timestamps in the form
     * year-month-day hour:minute:second.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A null or empty list gives an empty array. Otherwise any exception from one element
     * propagates, so a partial array is never returned.
     */
    public static Service[] loadServices(ArrayList<Object> data) throws Exception {

        Service[] result;

        if (data == null || data.isEmpty()) {
            result = new Service[0];
        } else {

            ArrayList<Service> services = new ArrayList<>();
            // The double cast skips the generic check, so the element type is only checked as the
            // loop assigns obj; a non-map element throws ClassCastException here.
            for (Map<String, Object> obj : (ArrayList<Map<String, Object>>) (Object) data) {
                services.add(loadService(obj));
            }

            result = services.toArray(new Service[0]);
        }

        return result;
    }

    public static Service loadService(Map<String, Object> service_data) throws Exception {

        Service result;

        // The exception text reaches ServicesApiClient, which passes it to onFailure.
        if (service_data == null || service_data.isEmpty()) {
            throw new Exception("Invalid service data");
        } else {

            result = new Service();
            // A missing id becomes the string "null" and throws NumberFormatException. A number
            // held as a Double, such as 5.0, becomes "5.0" and also throws, so the id must arrive
            // as an integer string or an Integer.
            result.setId(Integer.parseInt(String.valueOf(service_data.get("id"))));
            // Missing text fields become the literal string "null", not null.
            result.setGid(String.valueOf(service_data.get("gid")));
            result.setName(String.valueOf(service_data.get("name")));
            result.setDescription(String.valueOf(service_data.get("description")));

            result.setPrice(Double.parseDouble(String.valueOf(service_data.get("price"))));
            // status must parse as an int: 1 means enabled, and any other integer means disabled.
            result.setEnabled((Integer.parseInt(String.valueOf(service_data.get("status"))) == 1));
            result.setAlert(String.valueOf(service_data.get("alert")));
            // Compared as text, so only "1" counts as purchased; a Double 1.0 gives "1.0", which
            // counts as not purchased.
            result.setPurchased((String.valueOf(service_data.get("is_purchased")).equals("1")));

            // Only "tariff" sets a type; any other value leaves Service's default type in place.
            if ("tariff".equals(String.valueOf(service_data.get("type")))) {
                result.setType(Service.Type.TARIFF);
            }

            // The date is optional: a missing or badly formatted value is reported and the
            // creation date is left unset.
            try {
                result.setDateCreated(dateFormat.parse(String.valueOf(service_data.get("date_add"))));
            } catch (Exception ex) {
                Base.reportCrash(ex);
            }

            // A service must carry a "template" map; a null here makes loadTemplate throw, and
            // that exception propagates out of loadService.
            result.setTemplate(loadTemplate((Map<String, Object>) service_data.get("template"), service_data));
        }

        return result;
    }

    /**
     * The id, gid, name and alert flag are required, and their parse errors propagate. Each of the
     * three groups sits in its own try block, so a failure partway through a loop keeps the
     * parameters added before it and leaves the other groups unaffected.
     */
    public static Template loadTemplate(Map<String, Object> template_data, Map<String, Object> service_data) {

        Template template = new Template();
        template
                .setId(Integer.parseInt(String.valueOf(template_data.get("id"))))
                .setGid(String.valueOf(template_data.get("gid")))
                .setName(String.valueOf(template_data.get("name")))
                .setActivateAlert((Integer.parseInt(String.valueOf(template_data.get("alert_activate"))) == 1));

        ArrayList<TemplateParameter> admin_params = new ArrayList<>();
        try {

            // Each admin term takes as its value the entry in data_admin keyed by the term's gid,
            // or null if there is none. If data_admin itself is null, the first lookup throws and
            // the admin group stays empty.
            Map<String, Object> admin_terms = (Map<String, Object>) template_data.get("data_admin_array");
            Map<String, Object> admin_data = (Map<String, Object>) service_data.get("data_admin");
            for (Map.Entry<String, Object> term : admin_terms.entrySet()) {
                Map<String, Object> term_data = (Map<String, Object>) term.getValue();

                TemplateParameter param = new TemplateParameter();
                param.setGid(String.valueOf(term_data.get("gid")));
                param.setName(String.valueOf(term_data.get("name")));
                param.setValue(admin_data.get(String.valueOf(term_data.get("gid"))));
                // The default type in TemplateParameter is already Integer, so a type other than
                // "int" leaves it Integer as well.
                if (String.valueOf(term_data.get("type")).equals("int")) {
                    param.setType(TemplateParameter.Type.Integer);
                }
                admin_params.add(param);
            }
        } catch (Exception ex) {
            Base.reportCrash(ex);
        }
        template.setAdminData(admin_params.toArray(new TemplateParameter[0]));


        // User and membership terms get only a gid, a name and a type, never a value.
        ArrayList<TemplateParameter> user_params = new ArrayList<>();
        try {
            Map<String, Object> user_terms = (Map<String, Object>) template_data.get("data_user_array");
            for (Map.Entry<String, Object> term : user_terms.entrySet()) {
                Map<String, Object> term_data = (Map<String, Object>) term.getValue();

                TemplateParameter param = new TemplateParameter();
                param.setGid(String.valueOf(term_data.get("gid")));
                param.setName(String.valueOf(term_data.get("name")));
                if (String.valueOf(term_data.get("type")).equals("int")) {
                    param.setType(TemplateParameter.Type.Integer);
                }
                user_params.add(param);
            }
        } catch (Exception ex) {
            Base.reportCrash(ex);
        }
        template.setUserData(user_params.toArray(new TemplateParameter[0]));


        ArrayList<TemplateParameter> membership_params = new ArrayList<>();
        try {
            Map<String, Object> membership_terms = (Map<String, Object>) template_data.get("data_membership_array");
            for (Map.Entry<String, Object> term : membership_terms.entrySet()) {
                Map<String, Object> term_data = (Map<String, Object>) term.getValue();

                TemplateParameter param = new TemplateParameter();
                param.setGid(String.valueOf(term_data.get("gid")));
                param.setName(String.valueOf(term_data.get("name")));
                if (String.valueOf(term_data.get("type")).equals("int")) {
                    param.setType(TemplateParameter.Type.Integer);
                }
                membership_params.add(param);
            }
        } catch (Exception ex) {
            Base.reportCrash(ex);
        }
        template.setMembershipData(membership_params.toArray(new TemplateParameter[0]));

        return template;
    }
}
