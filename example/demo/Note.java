/*
 * Defines a stored model with a table name and two typed columns, then runs a demo that loads a
 * storage configuration, saves one note and reads it back by its id.
 */
package demo;

import com.solmeza.util.FieldState;
import com.solmeza.util.Stored;

// A model class: its table, and a FieldState for each column.
public class Note extends Stored {
    public Note() {
        sTable = "note";
        pMap.put("title", new FieldState(FieldState.STRING, "title"));
        pMap.put("pages", new FieldState(FieldState.INT, "pages"));
    }

    public static void main(String[] argv) {
        Stored.setConfig("example/stored.properties", null);
        Stored pNote = new Note();
        pNote.set("title", "First note");
        pNote.set("pages", 3);
        pNote.commit();

        // The id is read after commit, so the lookup targets the row that commit just wrote.
        Stored pFound = Stored.find("Note", pNote.id());
        System.out.println("note " + pFound.id() + ": " + pFound.get("title") +
            ", " + pFound.get("pages") + " pages");
    }
}
