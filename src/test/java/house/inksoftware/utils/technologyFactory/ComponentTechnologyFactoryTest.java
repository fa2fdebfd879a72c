/*
 * Checks the technology JSON the factory builds by comparing parsed trees, so key order and
 * whitespace do not matter.
 */
package house.inksoftware.utils.technologyFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class ComponentTechnologyFactoryTest {

    @Test
    void createWritesDatabaseRestAndKafkaTopics() {
        String json = new ComponentTechnologyFactory("postgres", true, true, "in", "out").create();
        assertEquals(JsonParser.parseString("""
                {"technology": {"language": "java", "database": {"type": "postgres", "flyway": true},
                  "rest": {"isExposed": true}, "kafka": {"read": [{"topic": "in"}], "write": [{"topic": "out"}]}}}
                """), JsonParser.parseString(json));
    }

    @Test
    void createWithoutKafkaDropsNullArguments() {
        // With no topics given there is no kafka key, and the null type and null third argument
        // are dropped; false still yields flyway false, while rest stays empty.
        String json = new ComponentTechnologyFactory(null, false, null).create();
        assertEquals(JsonParser.parseString("""
                {"technology": {"language": "java", "database": {"flyway": false}, "rest": {}}}
                """), JsonParser.parseString(json));
    }
}
