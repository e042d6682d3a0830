package ch.renvilia.readerplusmanager.ui;

import android.os.Bundle;

import ch.renvilia.readerplusmanager.data.TimeWindow;

/**
 * Dieses Interface definiert den Callback des Dialogs für die Aufnahme von Transpondern.
 *
 */
interface TransponderDialogFragmentListener {
    /**
     * Callback Methode, um das Ergebnis des Dialogs zu erhalten.
     *
     * @param args         die übergebenen Optionen
     * @param transponder  die ID des Transponders, die angezeigt oder eingegeben wurde
     * @param transponderName  der Transpondername der ausgewählt oder eingegeben wurde
     * @param timeWindow1  die Einstellung des ersten Zeitfensters
     * @param timeWindow2  die Einstellung des zweiten Zeitfensters
     * @param timeWindow3  die Einstellung des dritten Zeitfensters
     * @param timeWindow4  die Einstellung des vierten Zeitfensters
     */
    void TransponderDialogFragmentResult(Bundle args, String transponder,
            String transponderName, TimeWindow timeWindow1,
            TimeWindow timeWindow2, TimeWindow timeWindow3,
            TimeWindow timeWindow4);
}
