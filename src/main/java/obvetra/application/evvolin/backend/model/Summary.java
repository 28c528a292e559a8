package obvetra.application.evvolin.backend.model;

/**
 * Feeding amounts of a grouping summary. The _only_ values are the amounts counted for babies fed
 * only breast milk or only formula; SummaryHelper fills them in from the totals.
 */
public class Summary {
    public float breast_feeding;
    public float breast_feeding_only_breast;
    public float dried_milk;
    public float dried_milk_only_dried;
    public float pumped_milk;
    public float pumped_milk_only_breast;
    public float weaning;
    public float weaning_only_breast;
    public float weaning_only_dried;
}
