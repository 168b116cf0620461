// Stand-in for the platform's wizard control: its steps (titles from the form metadata's "steps")
// and the current step; setting the current step shows every step's status.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;

public class Wizard extends Control {

    private final List<StepsOption> stepsOptions = new ArrayList<>();

    public Wizard(List<String> titles) {
        titles.forEach(title -> stepsOptions.add(new StepsOption(title)));
    }

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        Host.print("wizard " + getKey() + ": " + stepsOptions.stream().map(s -> s.getTitle() + "=" + s.getStatus())
                .collect(Collectors.joining(", ")) + "; current " + currentStep.get("currentStep") + " "
                + currentStep.get("currentStatus"));
    }
}
