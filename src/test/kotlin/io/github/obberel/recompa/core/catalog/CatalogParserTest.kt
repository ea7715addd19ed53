/*
 * Tests CatalogParser.parse on JSON built from two string templates. catalog wraps a ports array
 * with a schema version, a date and an extra unknown key. port makes one minimal valid port with a
 * single released fork. The tests cover defaults, hidden ports, schema limits and malformed input.
 */
package io.github.obberel.recompa.core.catalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogParserTest {
    /**
     * The unknown object is there so every parse also shows that extra top-level keys are ignored.
     */
    private fun catalog(schema: Int = 1, ports: String = "[]") =
        """{"schema_version":$schema,"generated_at":"2026-01-01","ports":$ports,"unknown":{"x":1}}"""

    /**
     * extra is spliced in just before the port's closing brace, so it must start with a comma. The
     * fork sends channel as null to exercise default filling.
     */
    private fun port(id: String, extra: String = "") = """{"id":"$id","name":"N","game":"G","original_platform":"n64",
        "type":"port","requirements":{"abi":["arm64-v8a"],"min_sdk":26},
        "forks":[{"repo":"o/$id","asset_pattern":"*.apk","channel":null,"new_key":true,
          "release":{"tag":"v1","name":"v1","asset":{"name":"a.apk","url":"https://x/a.apk"}}}]$extra}"""

    @Test fun parsesAValidCatalogWithoutHiddenPortsAndFillsDefaults() {
        // Two ports go in. The recompa-app port is hidden and must be missing from index.ports.
        val index = CatalogParser.parse(catalog(ports = "[${port("mario", ""","aliases":null,"genres":["rpg"]""")},${port("recompa-app")}]"))
        assertEquals(listOf("mario"), index.ports.map { it.id })
        val port = index.ports.single()
        val fork = port.forks.single()
        // A null for a field with a default takes the default; absent keys take theirs.
        assertEquals("stable", fork.channel)
        assertEquals(emptyList<String>(), port.aliases)
        assertFalse(port.requirements.vulkan)
        assertEquals(listOf("rpg"), port.genres)
        assertEquals(null, index.feedbackUrl)
        assertTrue(index.servers.isEmpty())
    }

    @Test fun rejectsANewerSchemaAndMalformedInput() {
        val e = assertThrows(UnsupportedCatalogException::class.java) { CatalogParser.parse(catalog(schema = 2)) }
        assertEquals(2, e.schemaVersion)
        // An older schema such as 0 still parses. Only a newer one, such as 2, throws, and the
        // exception carries that version.
        assertEquals(0, CatalogParser.parse(catalog(schema = 0)).ports.size)
        // Broken JSON, a top-level array, a catalog with no ports, and a port missing required
        // fields must each fail with IllegalArgumentException, not the schema exception.
        for (bad in listOf("{broken", "[]", """{"schema_version":1,"generated_at":"x"}""",
            catalog(ports = """[{"id":"no-fields"}]"""))) {
            assertThrows(bad, IllegalArgumentException::class.java) { CatalogParser.parse(bad) }
        }
    }
}
