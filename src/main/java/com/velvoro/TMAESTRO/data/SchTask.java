package com.velvoro.TMAESTRO.data;

/**
 * One scheduled task of the user, as the organisation API lists it (see service.GetTasks).
 */
public class SchTask {
    /**
     * Every field is boxed, so any of them may be null; unboxing a null getter result into an int
     * or double throws NullPointerException.
     */
    private Integer taskid;
    private String taskname;
    private String railsection;
    private String railsubsection;
    private String railpolenr;
    /**
     * Kept as Double at full precision, unlike AppPreference.getLat and getLong, which hold a
     * float.
     */
    private Double contactlat;
    private Double contactlong;
    private Integer startyear;
    private Integer startmonth;
    private Integer startday;
    private Integer starthour;
    private Integer startmin;
    private Integer duration;

    /** The last argument (GetTasks passes 0) is read nowhere and not kept. */
    public SchTask(Integer taskid, String taskname, String railsection, String railsubsection,
                   String railpolenr, Double contactlat, Double contactlong, Integer startyear,
                   Integer startmonth, Integer startday, Integer starthour, Integer startmin,
                   Integer duration, int status) {
        // Nothing is checked here: the task holds exactly what the caller passed, nulls included.
        this.taskid = taskid;
        this.taskname = taskname;
        this.railsection = railsection;
        this.railsubsection = railsubsection;
        this.railpolenr = railpolenr;
        this.contactlat = contactlat;
        this.contactlong = contactlong;
        this.startyear = startyear;
        this.startmonth = startmonth;
        this.startday = startday;
        this.starthour = starthour;
        this.startmin = startmin;
        this.duration = duration;
    }

    public Integer getTaskid() {
        return taskid;
    }

    public String getTaskname() {
        return taskname;
    }

    public String getRailsection() {
        return railsection;
    }

    public String getRailsubsection() {
        return railsubsection;
    }

    public String getRailpolenr() {
        return railpolenr;
    }

    public Double getContactlat() {
        return contactlat;
    }

    public Double getContactlong() {
        return contactlong;
    }

    public Integer getStartyear() {
        return startyear;
    }

    public Integer getStartmonth() {
        return startmonth;
    }

    public Integer getStartday() {
        return startday;
    }

    public Integer getStarthour() {
        return starthour;
    }

    public Integer getStartmin() {
        return startmin;
    }

    public Integer getDuration() {
        return duration;
    }
}
