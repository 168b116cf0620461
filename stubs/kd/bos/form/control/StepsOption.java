// Stand-in for the platform's step of a wizard control: its title and status (wait, process, finish, error).
package kd.bos.form.control;

public class StepsOption {

    private final String title;
    private String status = "wait";

    public StepsOption(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
