/*
 * Maintains the furniture tables of a MySQL database from local data files, with one mode chosen
 * by the first command-line argument. With no argument, furnidata.xml is parsed into three static
 * lookup maps, and those maps then supply names for the furniture and catalogue rows inserted for
 * sprite ids in furni.json that have no furniture row. That order matters, because the inserts
 * read the maps. "recount" renumbers furniture ids along with the columns that refer to them.
 * "fix-sprites" copies sprite ids from furnidata.xml onto furniture rows matched by item name. The
 * static counter is shared by all modes as a running progress count.
 */
package mileRa;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Fixer {
    /**
     * Starts at 1 and is only ever incremented. In recount mode its current value becomes the next
     * new furniture id, so rows are numbered 1, 2, 3 in result order.
     */
    private static int counter = 1;
    /**
     * Sprite id (the furnitype id attribute, kept as a string) to classname, filled by
     * createSpriteLookup and read by findLoneItems.
     */
    private static Map<String, String> spriteNameLookup = new HashMap<String, String>();
    /**
     * Classname to sprite id. When several sprite ids share a classname, the last one stored wins.
     */
    private static Map<String, String> nameSpriteLookup = new HashMap<String, String>();
    /**
     * Sprite id to the text of the furnitype's revision child, used when printing each missing
     * item's file path.
     */
    private static Map<String, String> spriteRevisionLookup = new HashMap<String, String>();

    /**
     * Runs exactly one mode per invocation. An unrecognised first argument runs nothing but still
     * prints "Done!". Exceptions are printed rather than rethrown, so the program always reaches
     * the final message.
     */
    public static void main(String[] args) {

        try {
            Storage storage = new Storage("127.0.01", "root", "", "icarusdb");
            if(storage.isConnected()) {
                System.out.println("Connected to MySQL!");
            }

            // The no-argument path must build the sprite lookup before findLoneItems, since that
            // method takes names and revisions only from the static maps.
            if(args.length == 0) {
                createSpriteLookup(storage);
                findLoneItems(storage);
            } else if(args[0].equals("recount")) {
                recountFurnitureRecords(storage);
            } else if(args[0].equals("fix-sprites")) {
                fixSpriteIds(storage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("Done!");
    }

    /**
     * Returns the text of the first descendant with the given tag. If there is none, item(0)
     * yields null and this throws a NullPointerException.
     */
    public static String getValue(Element element, String node) {
        return element.getElementsByTagName(node).item(0).getTextContent();
    }

    
    /**
     * Walks every furniture row and gives it the next counter value as its id. The same old-to-new
     * change is applied to catalog_items and item_data so their references follow the row. For
     * example, ids 5, 9 and 12 become 1, 2 and 3. One failing statement stops the walk, and
     * earlier rows stay renumbered.
     */
    private static void recountFurnitureRecords(Storage storage) {
        Connection sqlConnection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            sqlConnection = storage.getConnection();
            preparedStatement = storage.prepare("SELECT * FROM furniture", sqlConnection);
            resultSet = preparedStatement.executeQuery();

            while(resultSet.next()) {
                int newId = counter;
                int oldId = resultSet.getInt("id");

                // The furniture row is updated before its references, so each step matches on the
                // old id that is still stored in the other tables.
                storage.execute("UPDATE furniture SET id = '" + newId + "' WHERE id = '" + oldId + "'");
                storage.execute("UPDATE catalog_items SET item_id = '" + newId + "' WHERE item_id = '" + oldId + "'");
                storage.execute("UPDATE item_data SET item_id = '" + newId + "' WHERE item_id = '" + oldId + "'");
                System.out.println("Completed " + counter + " queries!");
                counter++;

                Thread.sleep(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Storage.closeSilently(resultSet);
            Storage.closeSilently(preparedStatement);
            Storage.closeSilently(sqlConnection);
        }
    }
    
    /**
     * Reads every furnitype under each roomitemtypes element and, with one reused prepared
     * statement, sets sprite_id to the id attribute on furniture rows whose item_name equals the
     * classname. A classname with no matching row updates nothing and still advances the counter.
     */
    private static void fixSpriteIds(Storage storage) throws Exception {
        File file = new File("furnidata.xml");

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // These three features keep the parser from fetching external entities or an external DTD,
        // so only the local file's own content is read.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        Document document = documentBuilder.parse(file);

        Element furniData = document.getDocumentElement();

        NodeList roomItemTypeNodes = furniData.getElementsByTagName("roomitemtypes");

        Connection sqlConnection = null;
        PreparedStatement preparedStatement = null;

        try {
            sqlConnection = storage.getConnection();
            preparedStatement = storage.prepare("UPDATE furniture SET sprite_id = ? WHERE item_name = ?", sqlConnection);

            for (int r = 0; r < roomItemTypeNodes.getLength(); r++) {
                Element roomItemTypes = (Element) furniData.getElementsByTagName("roomitemtypes").item(r);

                NodeList furniTypes = roomItemTypes.getElementsByTagName("furnitype");

                for (int i = 0; i < furniTypes.getLength(); i++) {
                    Element furniType = (Element) furniTypes.item(i);
                    String id = furniType.getAttribute("id");
                    String classname = furniType.getAttribute("classname");

                    preparedStatement.setString(1, id);
                    preparedStatement.setString(2, classname);
                    preparedStatement.executeUpdate();

                    System.out.println("Completed " + counter + " queries!");
                    counter++;
                }
            }
        } finally {
            Storage.closeSilently(preparedStatement);
            Storage.closeSilently(sqlConnection);
        }
    }
    
    /**
     * Builds the three static maps from furnidata.xml without touching the database. The storage
     * argument is not read here.
     */
    private static void createSpriteLookup(Storage storage) throws Exception {
        File file = new File("furnidata.xml");

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        Document document = documentBuilder.parse(file);

        Element furniData = document.getDocumentElement();

        NodeList roomItemTypeNodes = furniData.getElementsByTagName("roomitemtypes");

        for (int r = 0; r < roomItemTypeNodes.getLength(); r++) {
            Element roomItemTypes = (Element) furniData.getElementsByTagName("roomitemtypes").item(r);

            NodeList furniTypes = roomItemTypes.getElementsByTagName("furnitype");

            for (int i = 0; i < furniTypes.getLength(); i++) {
                Element furniType = (Element) furniTypes.item(i);
                String id = furniType.getAttribute("id");
                String classname = furniType.getAttribute("classname");

                // The first classname seen for an id is kept. A later furnitype with the same id
                // is accepted only if its classname matches ignoring case, and then it overwrites
                // the revision. A different classname for that id is skipped.
                if (!spriteNameLookup.containsKey(id) || spriteNameLookup.get(id).equalsIgnoreCase(classname)) {
                    // The revision is the text of the element's revision child.
                    String revision = getValue(furniType, "revision");

                    spriteRevisionLookup.put(id, revision);
                    spriteNameLookup.put(id, classname);
                    nameSpriteLookup.put(classname, id);

                    // Counts only the entries actually stored, not every furnitype visited.
                    counter++;
                }
            }
        }
    }

    // Adds furniture and catalogue records for sprite ids in furni.json that have no furniture record yet
    private static void findLoneItems(Storage storage) throws Exception {
        int cataloguePageId = 2053;
        Set<Integer> itemsToAdd = new HashSet<>();

        JSONParser parser = new JSONParser();
        JSONObject jsonObject;
        try (FileReader reader = new FileReader("furni.json")) {
            jsonObject = (JSONObject)parser.parse(reader);
        }
        JSONArray items = (JSONArray) jsonObject.get("items");

        Iterator<JSONObject> iterator = items.iterator();

        int i = 0;
        while(iterator.hasNext()) {
            JSONObject itemObj = iterator.next();
            // json-simple parses integer numbers as Long, so the value is cast before narrowing to
            // int.
            int spriteId = ((Long) itemObj.get("spriteId")).intValue();

            // Each sprite id costs one existence query against furniture. The set keeps one entry
            // per id even when furni.json lists it several times.
            if(!storage.exists("SELECT id FROM furniture WHERE sprite_id = " + spriteId)) {
                itemsToAdd.add(spriteId);
                i++;
            }
        }

        // The two figures differ when a missing sprite id appears more than once. For example, id
        // 300 listed twice gives a set size of 1 but i of 2.
        System.out.println("Items to add: " + itemsToAdd.size() + " (actual number is " + i + ")");

        // HashSet order is unspecified, so inserts and printed lines come out in no fixed order.
        // An id absent from furnidata.xml gets null for both its name and its revision.
        for(int spriteId : itemsToAdd) {
            // Prints a download path built from the stored revision and classname, then a pipe
            // separator, with no newline between items.
            System.out.print("https://images.habbo.com/dcr/hof_furni/"
                    + spriteRevisionLookup.get(String.valueOf(spriteId))
                    + "/" + spriteNameLookup.get(String.valueOf(spriteId)) + ".swf");
            System.out.print("|");

            // No catalogue row is added when the insert failed or produced no key (-1).
            int itemId = createFurnitureRecord(spriteId, spriteNameLookup.get(String.valueOf(spriteId)), storage);
            if(itemId != -1) {
                createCataloguePageItem(itemId, cataloguePageId, spriteNameLookup.get(String.valueOf(spriteId)), storage);
            }
        }
    }

    /**
     * Inserts one furniture row using the name as both item_name and public_name, on its own
     * connection, and returns the generated key. It returns -1 when any step throws, when no key
     * result set is returned, or when that set is empty.
     */
    private static int createFurnitureRecord(int spriteId, String itemName, Storage storage) {
        Connection sqlConnection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        int id = -1;

        try {
            sqlConnection = storage.getConnection();
            preparedStatement = storage.prepare("INSERT INTO furniture (item_name, public_name, sprite_id) VALUES (?, ?, ?)", sqlConnection);
            preparedStatement.setString(1, itemName);
            preparedStatement.setString(2, itemName);
            preparedStatement.setInt(3, spriteId);
            preparedStatement.executeUpdate();

            resultSet = preparedStatement.getGeneratedKeys();

            if(resultSet != null) {
                if(resultSet.next()) {
                    id = resultSet.getInt(1);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            Storage.closeSilently(resultSet);
            Storage.closeSilently(preparedStatement);
            Storage.closeSilently(sqlConnection);
        }

        return id;
    }

    /**
     * Same pattern as createFurnitureRecord, but for a catalog_items row linking the new furniture
     * id to the given page. It also returns the generated key or -1.
     */
    private static int createCataloguePageItem(int itemId, int pageId, String name, Storage storage) {
        Connection sqlConnection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        int id = -1;

        try {
            sqlConnection = storage.getConnection();
            preparedStatement = storage.prepare("INSERT INTO catalog_items (item_id, catalog_name, page_id) VALUES (?, ?, ?)", sqlConnection);
            preparedStatement.setInt(1, itemId);
            preparedStatement.setString(2, name);
            preparedStatement.setInt(3, pageId);
            preparedStatement.executeUpdate();

            resultSet = preparedStatement.getGeneratedKeys();
            if(resultSet != null) {
                if(resultSet.next()) {
                    id = resultSet.getInt(1);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            Storage.closeSilently(resultSet);
            Storage.closeSilently(preparedStatement);
            Storage.closeSilently(sqlConnection);
        }

        return id;
    }

    /**
     * Loads the whole file into memory and decodes it with the given charset. I/O errors propagate
     * to the caller.
     */
    static String readFile(String path, Charset encoding) throws IOException
    {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }
}
