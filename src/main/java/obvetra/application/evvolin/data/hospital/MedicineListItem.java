package obvetra.application.evvolin.data.hospital;

/**
 * One entry of the medicine catalogue in assets/medication.json, read by MedicineHelper. Nothing
 * in the app reads an entry's fields yet, so it declares none.
 */
public class MedicineListItem {
}
