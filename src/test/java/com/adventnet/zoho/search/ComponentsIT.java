/*
 * Integration tests that check which implementation ZSComponent builds for each component, and
 * that exercise configuration, encryption and the file-system client-type conversions. Encryption
 * needs the endecrypt.secret system property, so a random secret is set once before all tests. The
 * test that removes the secret restores it in a finally block so that later tests still find it.
 * Configuration values come from system properties, which the tests set and clear around each
 * check.
 */
package com.adventnet.zoho.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.cache.op.InMemoryCacheClient;
import com.adventnet.zoho.search.compressor.op.OPCompressorClient;
import com.adventnet.zoho.search.conf.op.OPConfigurationClient;
import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.endecrypt.op.CryptoUtilEnDecryptClient;
import com.adventnet.zoho.search.fileparser.op.OPFileParserClient;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSClientTypeManager;
import com.adventnet.zoho.search.fs.op.LocalClientTypeManager;
import com.adventnet.zoho.search.fs.op.LocalFSBalancer;
import com.adventnet.zoho.search.fs.op.LocalFSClient;
import com.adventnet.zoho.search.fs.op.LocalFSMethodClient;
import com.adventnet.zoho.search.fs.op.LocalFSUtil;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.mail.op.OPMailClient;
import com.adventnet.zoho.search.queue.op.OPQueueClient;
import com.adventnet.zoho.search.stats.op.OPStatsClient;
import com.adventnet.zoho.search.taskengine.op.OPTaskEngineClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ComponentsIT {

    /**
     * System property holding the encryption secret; setSecret gives it a random value each run.
     */
    private static final String SECRET = "endecrypt.secret";

    @BeforeAll
    static void setSecret() {
        System.setProperty(SECRET, UUID.randomUUID().toString());
    }

    @Test
    void everyConfiguredComponentIsBuilt() throws Exception {
        // Classes are compared exactly, so a subclass would fail. The message queue and the logs
        // queue getters both give OPQueueClient.
        assertEquals(OPMailClient.class, ZSComponent.getMailClient().getClass());
        assertEquals(OPFileParserClient.class, ZSComponent.getFileParserClient().getClass());
        assertEquals(InMemoryCacheClient.class, ZSComponent.getCacheClient().getClass());
        assertEquals(OPTaskEngineClient.class, ZSComponent.getTaskEngineClient().getClass());
        assertEquals(OPStatsClient.class, ZSComponent.getStatsClient().getClass());
        assertEquals(OPQueueClient.class, ZSComponent.getMQueueClient().getClass());
        assertEquals(OPQueueClient.class, ZSComponent.getLogsQueueClient().getClass());
        assertEquals(CryptoUtilEnDecryptClient.class, ZSComponent.getEnDecryptClient().getClass());
        // Every getFSClient and getFSClientForWrite overload resolves to LocalFSClient, whether
        // addressed by a block id string, by service and path, or by client type.
        assertEquals(LocalFSClient.class, ZSComponent.getFSClient("components-it", "idx", "NN_Search:1").getClass());
        assertEquals(LocalFSClient.class, ZSComponent.getFSClient("components-it", "svc", "idx", null, 2, false).getClass());
        assertEquals(LocalFSClient.class, ZSComponent.getFSClient("components-it", "idx", 2).getClass());
        assertEquals(LocalFSClient.class, ZSComponent.getFSClientForWrite("components-it", "idx", "NN_Search:1", (short) 1).getClass());
        assertEquals(LocalFSClient.class, ZSComponent.getFSClientForWrite("components-it", "svc", "idx", null, 2, (short) 1).getClass());
        assertEquals(LocalFSMethodClient.class, ZSComponent.getFSMethodClient().getClass());
        assertEquals(LocalFSBalancer.class, ZSComponent.getFSBalancer().getClass());
        assertEquals(OPConfigurationClient.class, ZSComponent.getConfigurationClient().getClass());
        assertEquals(LocalClientTypeManager.class, ZSComponent.getFSClientTypeManager().getClass());
        assertEquals(OPCompressorClient.class, ZSComponent.getCompressorClient().getClass());
    }

    @Test
    void configurationGivesTheValueSetAndNullOtherwise() {
        // A random name, so that no existing property can make the first get non-null.
        String name = "components-it." + UUID.randomUUID();
        assertNull(ZSComponent.getConfigurationClient().get(name));
        System.setProperty(name, "42");
        try {
            // A value set after the client was obtained is still seen; the property is cleared in
            // finally so later tests never meet it.
            assertEquals("42", ZSComponent.getConfigurationClient().get(name));
        } finally {
            System.clearProperty(name);
        }
    }

    @Test
    void encryptionRoundTripsOnlyWithTheSameSalt() throws Exception {
        EnDecryptClient client = ZSComponent.getEnDecryptClient();
        // The ciphertext differs from the text, and a decrypt cipher from the same salt restores
        // it.
        String encrypted = client.encrypt(client.getEncryptCipher("salt-a"), "plain text");
        assertNotEquals("plain text", encrypted);
        assertEquals("plain text", client.decrypt(client.getDecryptCipher("salt-a"), encrypted));
        String otherSalt;
        // Decrypting with another salt may throw or may give other text; either passes, so a throw
        // becomes null before the check.
        try {
            otherSalt = client.decrypt(client.getDecryptCipher("salt-b"), encrypted);
        } catch (Exception e) {
            otherSalt = null;
        }
        assertNotEquals("plain text", otherSalt);

        // The stream forms take the salt and wrap a sink or a source. The output stream is closed
        // by try-with-resources before its bytes are read back.
        byte[] bytes = "stream bytes".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try (OutputStream out = client.getEncryptedOutputStream("salt-a", sink)) {
            out.write(bytes);
        }
        try (InputStream in = client.getDecryptedInputStream("salt-a", new ByteArrayInputStream(sink.toByteArray()))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    void encryptionWithoutTheSecretIsRefused() throws Exception {
        // clearProperty returns the old value so that it can be restored. With no secret set,
        // getEncryptCipher throws IllegalStateException.
        String secret = System.clearProperty(SECRET);
        try {
            assertThrows(IllegalStateException.class, () -> ZSComponent.getEnDecryptClient().getEncryptCipher("salt-" + UUID.randomUUID()));
        } finally {
            System.setProperty(SECRET, secret);
        }
    }

    @Test
    void clientTypesAgreeWithTheBlockIdConversions() throws Exception {
        // Client types are ints: a main type, a remote type, and a common type per service.
        FSClientTypeManager manager = ZSComponent.getFSClientTypeManager();
        int main = manager.getMainDFSClient();
        int remote = manager.getRemoteDFSClient();
        int common = manager.getCommonDFSClient("svc");
        // For the main and remote types, the grid name is the type's name-node string; the common
        // type has none and gives null.
        assertEquals(LocalFSUtil.getNameNodeString(main), manager.getDFSGridName("svc", "store", main, false));
        assertEquals(LocalFSUtil.getNameNodeString(remote), manager.getDFSGridName("svc", "store", remote, false));
        assertNull(manager.getDFSGridName("svc", "store", common, false));
        // A block id is a name-node string followed by a number, and getClientType maps it back:
        // "NN_Search:" means main and "NNRSB1:" means remote. An unknown prefix throws
        // FSException.
        assertEquals(common, LocalFSUtil.getClientType(LocalFSUtil.getNameNodeString(common) + "3"));
        assertEquals(main, LocalFSUtil.getClientType("NN_Search:7"));
        assertEquals(remote, LocalFSUtil.getClientType("NNRSB1:7"));
        // getBlockId joins blk_7 to the prefix to make NN_Search:7, and getBlockName turns that
        // back into blk_7. A remote block's data dir ends with the remote type number.
        assertEquals("NN_Search:7", LocalFSUtil.getBlockId("blk_7", LocalFSUtil.getNameNodeString(main)));
        assertEquals("blk_7", LocalFSUtil.getBlockName("NN_Search:7"));
        assertTrue(LocalFSUtil.getDataDir("NNRSB1:7").endsWith(remote + "/"));
        assertThrows(FSException.class, () -> LocalFSUtil.getClientType("XX:7"));
        // Type 9 has no name-node string, so the call throws.
        assertThrows(Exception.class, () -> LocalFSUtil.getNameNodeString(9));
    }
}
