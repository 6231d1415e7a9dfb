/*
 * Integration tests that run Fixer.main in its default, recount and fix-sprites modes against a
 * live database reached through Storage, plus direct checks of Fixer.getValue and Fixer.readFile.
 * Before each test the three tables are emptied, the test seeds rows with update, and its
 * assertions compare whole tables flattened into strings by rows. The tests share the database and
 * Fixer's static state, so each one relies on the truncation to start clean.
 */
package mileRa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Runs Fixer against the icarusdb database from schema.sql, with furnidata.xml and furni.json from
 * src/test/data (surefire's working directory).
 */
public class FixerTest {
    /**
     * JUnit creates a new test instance for each test method by default, so this constructor and
     * its trial connection run once per test.
     */
    private Storage storage = new Storage("127.0.0.1", "root", "", "icarusdb");

    /**
     * Runs before every test, so no test depends on rows left behind by another or on the order
     * the tests run in.
     */
    @BeforeEach
    public void emptyTables() throws Exception {
        storage.execute("TRUNCATE furniture");
        storage.execute("TRUNCATE catalog_items");
        storage.execute("TRUNCATE item_data");
    }

    /**
     * Binds the values in order to JDBC's 1-based parameters, so values[0] fills the first
     * placeholder.
     */
    private void update(String sql, Object... values) throws Exception {
        try (Connection sqlConnection = storage.getConnection();
                PreparedStatement preparedStatement = sqlConnection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                preparedStatement.setObject(i + 1, values[i]);
            }
            preparedStatement.executeUpdate();
        }
    }

    // Each row's columns joined by spaces.
    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection sqlConnection = storage.getConnection();
                ResultSet resultSet = sqlConnection.prepareStatement(sql).executeQuery()) {
            while (resultSet.next()) {
                String row = resultSet.getString(1);
                for (int i = 2; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row += " " + resultSet.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void defaultRunAddsFurnitureAndCatalogueRowsForMissingSprites() throws Exception {
        update("INSERT INTO furniture (item_name, public_name, sprite_id) VALUES (?, ?, ?)", "lamp_c", "lamp_c", 30);

        // Standard output is captured so the printed report can be checked, and it is restored in
        // finally so a failing main does not leave later output in the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Fixer.main(new String[0]);
        } finally {
            System.setOut(out);
        }

        // lamp_c is seeded with sprite 30 beforehand, so only two items are expected to be
        // reported as added.
        assertTrue(printed.toString().contains("Items to add: 2 (actual number is 3)"), printed.toString());
        assertTrue(printed.toString().contains("/1001/chair_a.swf"), printed.toString());
        assertEquals(List.of("10 chair_a chair_a", "20 table_b table_b", "30 lamp_c lamp_c"),
                rows("SELECT sprite_id, item_name, public_name FROM furniture ORDER BY sprite_id"));
        // Only the two newly added items get catalogue rows, both on page 2053; the pre-existing
        // lamp_c gets none.
        assertEquals(List.of("10 chair_a 2053", "20 table_b 2053"),
                rows("SELECT f.sprite_id, c.catalog_name, c.page_id FROM catalog_items c JOIN furniture f ON f.id = c.item_id ORDER BY f.sprite_id"));
        assertEquals(List.of("2"), rows("SELECT COUNT(*) FROM catalog_items"));
    }

    @Test
    public void recountRenumbersFurnitureFromTheCounterAndKeepsReferences() throws Exception {
        for (int id : new int[] {100, 150, 300}) {
            update("INSERT INTO furniture (id, item_name) VALUES (?, ?)", id, "item" + id);
        }
        update("INSERT INTO catalog_items (item_id, catalog_name) VALUES (?, ?)", 150, "item150");
        update("INSERT INTO catalog_items (item_id, catalog_name) VALUES (?, ?)", 300, "item300");
        update("INSERT INTO item_data (item_id) VALUES (?)", 100);
        update("INSERT INTO item_data (item_id) VALUES (?)", 300);
        // counter is a private static field, so it is read through reflection before the run to
        // learn where the renumbering starts.
        Field counter = Fixer.class.getDeclaredField("counter");
        counter.setAccessible(true);
        int start = counter.getInt(null);

        Fixer.main(new String[] {"recount"});

        // Ids are expected to follow the old id order: 100 becomes start, 150 becomes start+1 and
        // 300 becomes start+2.
        assertEquals(List.of(start + " item100", (start + 1) + " item150", (start + 2) + " item300"),
                rows("SELECT id, item_name FROM furniture ORDER BY id"));
        // These joins check that the item_id values in catalog_items and item_data followed the
        // renumbering, so each reference still reaches the same item_name.
        assertEquals(List.of("item150 item150", "item300 item300"),
                rows("SELECT c.catalog_name, f.item_name FROM catalog_items c JOIN furniture f ON f.id = c.item_id ORDER BY c.id"));
        assertEquals(List.of("item100", "item300"),
                rows("SELECT f.item_name FROM item_data d JOIN furniture f ON f.id = d.item_id ORDER BY f.id"));
    }

    @Test
    public void fixSpritesSetsSpriteIdsFromFurnidataClassnames() throws Exception {
        // Rows whose sprite_id is 0 are expected to take their sprite from furnidata, while
        // other_x, which already has 77, is expected to stay unchanged.
        update("INSERT INTO furniture (item_name, sprite_id) VALUES (?, ?)", "chair_a", 0);
        update("INSERT INTO furniture (item_name, sprite_id) VALUES (?, ?)", "table_b", 0);
        update("INSERT INTO furniture (item_name, sprite_id) VALUES (?, ?)", "other_x", 77);

        Fixer.main(new String[] {"fix-sprites"});

        assertEquals(List.of("chair_a 10", "table_b 20", "other_x 77"),
                rows("SELECT item_name, sprite_id FROM furniture ORDER BY id"));
    }

    @Test
    public void getValueAndReadFile(@TempDir Path folder) throws Exception {
        // The revision sibling shows that getValue selects a child by its tag name rather than by
        // its position.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<furnitype><revision>61856</revision><name>x</name></furnitype>")))
                .getDocumentElement();
        assertEquals("x", Fixer.getValue(element, "name"));

        Path file = folder.resolve("text.txt");
        // The text is written in ISO-8859-1, so é is stored as one byte; reading it back with the
        // same charset must return the text unchanged, newline included.
        Files.write(file, "caf\u00e9\nline".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("caf\u00e9\nline", Fixer.readFile(file.toString(), StandardCharsets.ISO_8859_1));
    }
}
