package obvetra.application.evvolin.backend.model;

/**
 * Hospital option of an activity record. The local database also keeps the whole option as JSON
 * in its hospital_details column.
 */
public class OptionHospital {
    private String hospital_type;
    private String visit_reason;
    private String hospital_name;
    private String doctor;

    public String getHospital_type() {
        return hospital_type;
    }

    public String getVisit_reason() {
        return visit_reason;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setHospital_type(String hospital_type) {
        this.hospital_type = hospital_type;
    }
}
