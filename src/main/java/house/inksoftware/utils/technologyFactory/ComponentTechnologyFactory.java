/*
 * Builds a pretty-printed JSON description of a component's technology stack. The constructors
 * capture database, REST and optional Kafka settings. create then places them in a Technology
 * object with language "java" and serializes it under a single "technology" key. The nested static
 * classes are plain data holders whose field names become the JSON keys, because Gson reads fields
 * directly rather than getters. The setters may replace any part before create, and each call
 * builds a fresh string from the current state.
 */
package house.inksoftware.utils.technologyFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class ComponentTechnologyFactory {
    private Database database;
    private Rest rest;
    private Kafka kafka;

    /**
     * Leaves kafka null, so the produced JSON has no kafka entry.
     */
    public ComponentTechnologyFactory(String databaseType, Boolean flyway, Boolean rest) {
        database = new Database(databaseType, flyway);
        this.rest = new Rest(rest);
    }

    /**
     * Each topic name becomes a one-element array: "orders" and "events" give read
     * [{"topic":"orders"}] and write [{"topic":"events"}].
     */
    public ComponentTechnologyFactory(String databaseType, Boolean flyway, Boolean rest, String readKafkaTopic, String writeKafkaTopic) {
        database = new Database(databaseType, flyway);
        this.rest = new Rest(rest);
        kafka = new Kafka(readKafkaTopic, writeKafkaTopic);
    }

    public String create() {
        if (kafka == null) {
            return createTechnology(database, rest, null);
        }
        return createTechnology(database, rest, kafka);

    }

    /**
     * A new Gson is built per call, and setPrettyPrinting makes the output indented and
     * multi-line.
     */
    private String createTechnology(Database database, Rest rest, Kafka kafka) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        Technology technology = new Technology();
        technology.setLanguage("java");
        technology.setDatabase(database);
        technology.setRest(rest);
        technology.setKafka(kafka);

        JsonObject jsonResult = new JsonObject();
        // toJsonTree nests the serialized Technology under "technology". Null fields, such as a
        // null kafka or a null flyway Boolean, are left out by Gson's default settings.
        jsonResult.add("technology", gson.toJsonTree(technology));
        return gson.toJson(jsonResult);
    }

    public Database getDatabase() {
        return database;
    }

    public Rest getRest() {
        return rest;
    }

    public Kafka getKafka() {
        return kafka;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public void setRest(Rest rest) {
        this.rest = rest;
    }

    public void setKafka(Kafka kafka) {
        this.kafka = kafka;
    }

    /**
     * Top-level shape of the stack; createTechnology sets language to "java" and copies in the
     * three parts.
     */
    static class Technology {
        private String language;
        private Database database;
        private Rest rest;
        private Kafka kafka;

        public String getLanguage() {
            return language;
        }

        public Database getDatabase() {
            return database;
        }

        public Rest getRest() {
            return rest;
        }

        public Kafka getKafka() {
            return kafka;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setDatabase(Database database) {
            this.database = database;
        }

        public void setRest(Rest rest) {
            this.rest = rest;
        }

        public void setKafka(Kafka kafka) {
            this.kafka = kafka;
        }
    }

    /**
     * Serializes as {"type": ..., "flyway": ...}; the type string is passed through as given.
     */
    static class Database {
        private String type;
        private Boolean flyway;

        public String getType() {
            return type;
        }

        public Boolean getFlyway() {
            return flyway;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setFlyway(Boolean flyway) {
            this.flyway = flyway;
        }

        public Database(String type, Boolean flyway) {
            this.type = type;
            this.flyway = flyway;
        }
    }

    /**
     * Serializes as {"isExposed": ...}, with the key taken from the field name.
     */
    static class Rest {
        private Boolean isExposed;

        public Boolean getIsExposed() {
            return isExposed;
        }

        public void setIsExposed(Boolean isExposed) {
            this.isExposed = isExposed;
        }

        public Rest(Boolean isExposed) {
            this.isExposed = isExposed;
        }
    }

    static class Kafka {
        private String readTopic;
        private String writeTopic;
        private Topic[] read;
        private Topic[] write;

        /**
         * Wraps each name in one Topic. A null name still yields a one-element array, but its
         * Topic has no topic key in the JSON.
         */
        Kafka(String readTopic, String writeTopic) {
            read = new Topic[]{new Topic(readTopic)};
            write = new Topic[]{new Topic(writeTopic)};
        }

        public String getReadTopic() {
            return readTopic;
        }

        public String getWriteTopic() {
            return writeTopic;
        }

        public Topic[] getRead() {
            return read;
        }

        public Topic[] getWrite() {
            return write;
        }

        public void setReadTopic(String readTopic) {
            this.readTopic = readTopic;
        }

        public void setWriteTopic(String writeTopic) {
            this.writeTopic = writeTopic;
        }

        public void setRead(Topic[] read) {
            this.read = read;
        }

        public void setWrite(Topic[] write) {
            this.write = write;
        }
    }

    /**
     * Element of the read and write arrays, serialized as {"topic": name}.
     */
    static class Topic {
        private String topic;

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public Topic(String topic) {
            this.topic = topic;
        }
    }
}
