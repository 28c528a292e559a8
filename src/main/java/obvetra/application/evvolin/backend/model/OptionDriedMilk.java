package obvetra.application.evvolin.backend.model;

/**
 * Formula milk option of an activity record: amount, amount_std, unit and duration, the same fields as
 * pumped milk.
 */
public class OptionDriedMilk extends OptionPumpedMilk {
}
