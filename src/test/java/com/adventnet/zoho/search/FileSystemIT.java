/*
 * Integration tests for the local file-system client. Each test writes under its own path inside a
 * random store in the server's index folder, then checks reads, listings, block streaming, copy,
 * rename, delete, atomic writes, housekeeping, handler calls and the path guard. The write helper
 * returns the block a file landed in, which the reads and listings need. Cleanup after all tests
 * removes the store folder, or the whole index folder if the tests created it.
 */
package com.adventnet.zoho.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSBlockReader;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.fs.object.SocketWrapper;
import com.adventnet.zoho.search.fs.op.LocalFSClient;
import com.adventnet.zoho.search.fs.op.LocalFSUtil;
import com.adventnet.zoho.search.fs.op.ZSFile;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.util.SearchGridUtil;
import com.adventnet.zoho.search.util.ServerUtil;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileSystemIT {

    /**
     * Random per run, so no test meets files from earlier runs; tests keep apart by using
     * different paths under it.
     */
    private static final String STORE = "fs-it-" + UUID.randomUUID();

    /**
     * Client type used for every client, so files live under index/2/store/path.
     */
    private static final int MAIN = 2;

    private static Path index;

    private static boolean indexExisted;

    @BeforeAll
    static void findIndex() {
        index = Paths.get(ServerUtil.getServerHomeURL(), "LuceneIndex");
        // Recorded before any write so that cleanup knows whether the whole index folder may go.
        indexExisted = Files.exists(index);
    }

    @AfterAll
    static void removeWhatTheTestsWrote() {
        // If the index already existed, only this run's store under type 2 is removed; otherwise
        // everything the tests created goes.
        Path written = indexExisted ? index.resolve(MAIN + "/" + STORE) : index;
        if (Files.exists(written)) {
            new NIOHandler().delete(written);
        }
    }

    private static FSClient writer(String path) throws Exception {
        // Service svc, no block id, client type 2, replication 1.
        return ZSComponent.getFSClientForWrite(STORE, "svc", path, null, MAIN, (short) 1);
    }

    private static Path folder(String path) {
        // On-disk folder of a path, for checks that bypass the client.
        return index.resolve(MAIN + "/" + STORE + "/" + path);
    }

    private static String write(FSClient client, String fileName, String text, boolean gzip, boolean overwrite) throws Exception {
        JSONObject request = new JSONObject().put("filePath", fileName).put("overwrite", overwrite).put("replicationCount", 1).put("gzipWrite", gzip);
        try (OutputStream out = client.write(request)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Read after the stream is closed, so it names the block now holding this file.
        return client.getBlockId();
    }

    private static String read(FSClient client, String fileName, String blockId, boolean gzip) throws Exception {
        try (InputStream in = client.read(fileName, blockId, false, gzip)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String[] filesOf(FSClient client, String blockId) throws Exception {
        // An empty path and an empty pattern list every file of the block; sorting lets the arrays
        // compare in a fixed order.
        String[] files = client.listFilesOfBlock("", blockId, "");
        Arrays.sort(files);
        return files;
    }

    @Test
    void writesReadsBackAndStartsANewBlockPastTheBlockSize() throws Exception {
        FSClient client = writer("write");
        // Files from one writer share a block while the block has room.
        String blockId = write(client, "a.txt", "first", false, true);
        write(client, "b.txt.gz", "zipped", true, true);
        FSClient reader = ZSComponent.getFSClient(STORE, "svc", "write", blockId, MAIN, false);
        assertEquals("first", read(reader, "a.txt", blockId, false));
        assertEquals("zipped", read(reader, "b.txt.gz", blockId, true));

        write(client, "a.txt", "second", false, true);
        assertEquals("second", read(reader, "a.txt", blockId, false));
        // With overwrite false, writing to an existing file still leaves the new text, as the read
        // shows.
        write(client, "a.txt", "third", false, false);
        assertEquals("third", read(reader, "a.txt", blockId, false));
        assertArrayEquals(new String[]{"a.txt", "b.txt.gz"}, filesOf(reader, blockId));
        // For a new file, getBlockForWrite names the current block while it has room.
        assertEquals(blockId, client.getBlockForWrite("c.txt").getBlockId());

        // The block size comes from this system property. At 10 bytes, the current block already
        // holds more, so the next write opens a new block and later writes follow it.
        System.setProperty("DFS_DEFAULT_BLOCK_SIZE", "10");
        try {
            String nextBlockId = write(client, "d.txt", "into the next block", false, true);
            assertNotEquals(blockId, nextBlockId);
            assertEquals(nextBlockId, client.getBlockForWrite("e.txt").getBlockId());
            assertEquals("into the next block", read(reader, "d.txt", nextBlockId, false));
        } finally {
            // Cleared in finally so that other tests keep the default size.
            System.clearProperty("DFS_DEFAULT_BLOCK_SIZE");
        }
    }

    @Test
    void listsFilesAndBlocks() throws Exception {
        FSClient client = writer("inspect");
        String blockId = write(client, "seg1.dat", "11", false, true);
        write(client, "seg2.dat", "222", false, true);
        write(client, "notes.txt", "n", false, true);

        Map<String, BlockInfo> listed = new HashMap<String, BlockInfo>();
        // One BlockInfo per file, with its block and size in bytes; seg2.dat holds "222", so its
        // size is 3.
        for (BlockInfo info : client.list("")) {
            listed.put(info.getFileName(), info);
        }
        assertEquals(Set.of("seg1.dat", "seg2.dat", "notes.txt"), listed.keySet());
        assertEquals(blockId, listed.get("seg2.dat").getBlockId());
        assertEquals(3, listed.get("seg2.dat").getSize());
        // This fresh BlockInfo has no size but still matches the listed entry, so equality and
        // hashing do not depend on size.
        BlockInfo sameFile = new BlockInfo(blockId);
        sameFile.setFileName("seg2.dat");
        assertTrue(new HashSet<BlockInfo>(listed.values()).contains(sameFile));
        // Block details sum the sizes of the block's files: 2 + 3 + 1 = 6 bytes.
        assertEquals(6, client.getBlockDetails("", blockId).getSize());
        // The last argument is a regular expression on file names; ^seg picks both segments but
        // not notes.txt.
        assertArrayEquals(new String[]{"seg1.dat", "seg2.dat"}, Arrays.stream(client.listFilesOfBlock("", blockId, "^seg")).sorted().toArray());

        // A file in a subfolder gets its own block, apart from the folder's block.
        String subBlockId = write(client, "sub/deep.dat", "4444", false, true);
        assertNotEquals(blockId, subBlockId);
        // Five entries: deep.dat first with the sub block, then the three files, and last the
        // subfolder sub itself with a null block id.
        List<BlockInfo> besideASubfolder = client.list("");
        assertEquals(5, besideASubfolder.size());
        assertEquals("deep.dat", besideASubfolder.get(0).getFileName());
        assertEquals(subBlockId, besideASubfolder.get(0).getBlockId());
        assertEquals("sub", besideASubfolder.get(4).getFileName());
        assertNull(besideASubfolder.get(4).getBlockId());
        // With false, only this folder's blocks are listed; with true, subfolder blocks are
        // included.
        assertEquals(List.of(blockId), client.getBlockList(false).stream().map(BlockInfo::getBlockId).collect(Collectors.toList()));
        assertEquals(Set.of(blockId, subBlockId), client.getBlockList(true).stream().map(BlockInfo::getBlockId).collect(Collectors.toSet()));
        // getLatestBlock takes a folder relative to the client's path.
        assertEquals(blockId, client.getLatestBlock("").getBlockId());
        assertEquals(subBlockId, client.getLatestBlock("sub").getBlockId());
        assertEquals(subBlockId, client.list("sub").get(0).getBlockId());
    }

    @Test
    void streamsTheFilesOfABlock() throws Exception {
        FSClient client = writer("stream");
        String blockId = write(client, "part1.gz", "one", true, true);
        write(client, "part2.gz", "two", true, true);
        write(client, "other.gz", "three", true, true);
        Map<String, String> consumed = new TreeMap<String, String>();
        // The callback gets each file's stream and name; the TreeMap collects them by name.
        FSBlockReader collect = (in, name) -> consumed.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));

        // Passes only the block's files whose names match ^part; the last true matches how they
        // were written, gzipped.
        client.readFullBlock("", blockId, "^part", collect, true);
        assertEquals(Map.of("part1.gz", "one", "part2.gz", "two"), consumed);
        consumed.clear();
        // Passes only the named files that exist; missing.gz is skipped without an error.
        client.readMultipleFile("", blockId, new String[]{"other.gz", "missing.gz"}, collect, false, true);
        assertEquals(Map.of("other.gz", "three"), consumed);
    }

    @Test
    void copiesRenamesAndMoves() throws Exception {
        FSClient client = writer("copy");
        String blockId = write(client, "a.txt", "payload", false, true);
        // copyFile gives a block name, which getBlockId joins with the main prefix. The copy is in
        // another folder, so it has its own block, and the source stays readable.
        String copyBlockId = LocalFSUtil.getBlockId(client.copyFile("a.txt", blockId, "r", "copies/a-copy.txt", false, null), "NN_Search:");
        assertEquals("payload", read(client, "copies/a-copy.txt", copyBlockId, false));
        assertEquals("payload", read(client, "a.txt", blockId, false));

        // Renaming stays within the block. The old name then fails to read with FSException, and
        // renaming a name that no longer exists returns false.
        assertTrue(client.rename("a.txt", blockId, "b.txt"));
        assertEquals("payload", read(client, "b.txt", blockId, false));
        assertThrows(FSException.class, () -> read(client, "a.txt", blockId, false));
        assertFalse(client.rename("a.txt", blockId, "c.txt"));

        // The target path starts with the store, and the moved file keeps its block id. Repeating
        // the move returns false because the source is gone.
        assertTrue(client.renameLookup("copies", STORE + "/moved"));
        FSClient moved = ZSComponent.getFSClient(STORE, "svc", "moved", copyBlockId, MAIN, false);
        assertEquals("payload", read(moved, "copies/a-copy.txt", copyBlockId, false));
        assertFalse(client.renameLookup("copies", STORE + "/moved"));
    }

    @Test
    void deletesFilesFoldersBlocksAndTheUser() throws Exception {
        FSClient client = writer("delete");
        String blockId = write(client, "a.txt", "a", false, true);
        write(client, "b.txt", "b", false, true);
        write(client, "c.txt", "c", false, true);
        write(client, "d.txt", "d", false, true);
        // Deleting files leaves the block itself. abandonFileWrite removes a file just written, so
        // only d.txt remains.
        assertTrue(client.delete("a.txt", blockId, false));
        client.delete(List.of("b.txt", "c.txt"), blockId, false);
        assertArrayEquals(new String[]{"d.txt"}, filesOf(client, blockId));
        write(client, "e.txt", "e", false, true);
        client.abandonFileWrite("e.txt");
        assertArrayEquals(new String[]{"d.txt"}, filesOf(client, blockId));
        // Deleting the last file this way also removes the now-empty block, so the folder has no
        // latest block.
        client.deleteFilesAndBlockIfEmpty(List.of("d.txt"), blockId, false);
        assertNull(client.getLatestBlock(""));

        write(client, "folder/x.txt", "x", false, true);
        // deleteDirectory also removes the folder from disk.
        assertTrue(client.deleteDirectory("folder", false, false));
        assertFalse(Files.exists(folder("delete/folder")));

        FSClient user = writer("user");
        write(user, "f.txt", "f", false, true);
        write(user, "sub/g.txt", "g", false, true);
        // deleteUser removes every block under the user's path, subfolders included.
        assertTrue(user.deleteUser());
        assertTrue(user.getBlockList(true).isEmpty());
    }

    @Test
    void atomicWriteAppliesItsStagedChangesOnlyAtTheEnd() throws Exception {
        FSClient client = writer("atomic");
        String blockId = write(client, "old.txt", "old", false, true);
        write(client, "dir/x.txt", "x", false, true);

        // Between start and end, writes and deletes are staged: the block still lists only
        // old.txt, and dir is still on disk.
        client.startAtomicWrite("epoch-1", 10);
        assertTrue(client.isAtomicWriteAlive());
        write(client, "new.txt", "new", false, true);
        String nestedBlockId = write(client, "sub/nested.txt", "nested", false, true);
        client.delete("old.txt", blockId, false);
        client.deleteDirectory("dir", false, false);
        assertArrayEquals(new String[]{"old.txt"}, filesOf(client, blockId));
        assertTrue(Files.isDirectory(folder("atomic/dir")));
        // Ending applies everything at once: new.txt replaces old.txt, the nested file becomes
        // readable, and dir is gone.
        client.endAtomicWrite();
        assertFalse(client.isAtomicWriteAlive());
        assertArrayEquals(new String[]{"new.txt"}, filesOf(client, blockId));
        assertEquals("new", read(client, "new.txt", blockId, false));
        assertEquals("nested", read(client, "sub/nested.txt", nestedBlockId, false));
        assertFalse(Files.exists(folder("atomic/dir")));

        client.startAtomicWrite("epoch-2", 10);
        write(client, "new.txt", "overwritten", false, true);
        write(client, "rolled-back.txt", "r", false, true);
        write(client, "sub/rolled-back.txt", "r", false, true);
        // Rollback drops every staged change, so new.txt keeps "new" and neither rolled-back file
        // appears.
        client.rollbackAtomicWrite();
        assertFalse(client.isAtomicWriteAlive());
        assertArrayEquals(new String[]{"new.txt"}, filesOf(client, blockId));
        assertEquals("new", read(client, "new.txt", blockId, false));
        // No dot-prefixed entry may be left anywhere under the folder after rollback.
        try (var entries = Files.walk(folder("atomic"))) {
            assertEquals(List.of(), entries.filter(path -> path.getFileName().toString().startsWith(".")).collect(Collectors.toList()));
        }
        // A plain write after rollback succeeds and reads back.
        assertEquals("after", read(client, "after.txt", write(client, "after.txt", "after", false, true), false));
    }

    @Test
    void housekeepingRemovesMarkedBlocksAndRecordsBlockSizes() throws Exception {
        // A block folder with a .blk_999999_deleted marker file beside it is the case the
        // housekeeping removes.
        String keptBlock = LocalFSUtil.getBlockName(write(writer("housekeeping"), "kept.txt", "12345", false, true));
        Path marked = Files.createDirectories(folder("housekeeping/blk_999999"));
        Files.writeString(marked.resolve("x.dat"), "x");
        Path marker = Files.createFile(folder("housekeeping/.blk_999999_deleted"));

        // Removes the marked block and its marker, and leaves unmarked blocks in place.
        LocalFSClient.deleteHiddenBlocks();
        assertFalse(Files.exists(marked));
        assertFalse(Files.exists(marker));
        assertTrue(Files.exists(folder("housekeeping/" + keptBlock)));

        // Sizes are written to .blockinfo/blocksize.txt under the type folder as name=bytes;
        // kept.txt holds 5 bytes, hence =5.
        LocalFSClient.updateBlockSize();
        assertTrue(Files.readAllLines(index.resolve(MAIN + "/.blockinfo/blocksize.txt")).contains(keptBlock + "=5"));
    }

    @Test
    void runsAHandlerMethodOnABlock() throws Exception {
        FSClient client = writer("handler");
        String blockId = write(client, "seg.dat", "s", false, true);
        BlockInfo block = client.getBlockList(false).get(0);
        SocketWrapper socket = ZSComponent.getFSMethodClient().getSocket();
        String handler = BlockHandler.class.getName();

        // The key is the hash of the method name plus its parameter type names, which is how the
        // socket finds describe on the named handler class.
        int describe = SearchGridUtil.getMethodKey("describe", new Class[]{String.class});
        // The handler's JSONObject comes back with STATUS SUCCESS. While it runs, the method
        // client gives the block's folder as current path and the block id as chunk.
        JSONObject response = (JSONObject) socket.getIndexResponse(false, block, null, 1, describe, handler, new Object[]{"hello"});
        assertEquals("SUCCESS", response.getString("STATUS"));
        assertEquals("hello", response.getString("name"));
        assertEquals(blockId, response.getString("chunk"));
        assertEquals(folder("handler/" + LocalFSUtil.getBlockName(blockId)), Paths.get(response.getString("path")));

        int fail = SearchGridUtil.getMethodKey("fail", new Class[]{String.class});
        // An FSException from the handler gives its JSON message to getIndexResponse, while
        // getSearchResponse returns the 7 the exception was built with.
        JSONObject failure = (JSONObject) socket.getIndexResponse(false, block, null, 1, fail, handler, new Object[]{"no index"});
        assertEquals("no index", failure.getString("reason"));
        assertEquals(7L, socket.getSearchResponse(false, block, 1, fail, handler, new Object[]{"no index"}));
    }

    @Test
    void refusesAPathThatClimbsOutOfTheIndex() throws Exception {
        FSClient client = writer("guard");
        // A path that climbs out with .. throws FSException and writes nothing above the index. A
        // ZSFile in a sibling folder whose name merely starts with the index path is refused too.
        assertThrows(FSException.class, () -> write(client, "../../../../escape.txt", "x", false, true));
        assertFalse(Files.exists(Paths.get(ServerUtil.getServerHomeURL(), "escape.txt")));
        assertThrows(Exception.class, () -> new ZSFile(index + "-sibling" + File.separator + "x.txt"));
    }

    /** A caller's handler, run by the local socket on a block. */
    public static class BlockHandler {

        /**
         * The path and chunk are read from the method client, which the socket sets for the block
         * it runs the handler on.
         */
        public JSONObject describe(String name) throws Exception {
            return new JSONObject().put("name", name)
                    .put("path", ZSComponent.getFSMethodClient().getCurrentPath())
                    .put("chunk", ZSComponent.getFSMethodClient().getChunkId());
        }

        public JSONObject fail(String reason) throws FSException {
            // The message is a JSON object, so getIndexResponse can return it; the 7 is what
            // getSearchResponse returns.
            throw new FSException(new JSONObject().put("STATUS", "FAILURE").put("reason", reason).toString(), 7);
        }
    }
}
