package com.garneno.buzzpop.dataclass;

import java.io.Serializable;

/**
 * The "data" part of a push message (read with Gson): one chat room event, passed on in a
 * broadcast. msg holds tab-separated fields, the third being the text; type and status are read
 * like the fields of a polled notification.
 */
public class PushData implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form readable across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Empty and zero defaults stay when the message leaves a field out, so getters return them
     * rather than null.
     */
    private String cr_id = "";
    private String cr_name = "";
    private String from_name = "";
    private String msg = "";
    private String time = "";
    private int type = 0;
    private int status = 0;

    public String getCr_id() {
        return cr_id;
    }

    public String getCr_name() {
        return cr_name;
    }

    public String getFrom_name() {
        return from_name;
    }

    public String getMsg() {
        return msg;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }
}
