package com.pelnenor.ncheck.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup array read back in batches, as the restore reads event pairs and file data: 201
 * elements come back as a batch of 200 and a batch of one.
 */
class JsonBackupTest {

    @Test
    @SuppressWarnings("rawtypes")
    void batchesReadBackEveryElement(@TempDir Path dir) throws Exception {
        String path = dir.resolve("backup.zip").toString();
        List<Map<String, Integer>> elements = new ArrayList<>();
        for (int i = 0; i < 201; i++) {
            elements.add(Map.of("index", i));
        }
        JsonBackup backup = new JsonBackup();
        backup.create(path);
        backup.startArray(Map.class);
        backup.appendArray(elements);
        backup.endArray();
        backup.close();

        backup.startDecode(path, Map.class);
        backup.startReadArray();
        List<Map> first = backup.readNextN(Map.class, 200);
        List<Map> second = backup.readNextN(Map.class, 200);
        backup.finishDecode();
        assertEquals(200, first.size());
        assertEquals(List.of(Map.of("index", 200)), second);
    }
}
