/*
 * Encodes an index as protobuf wire bytes and writes it to a file. write streams one metadata
 * message, then one document message per map entry. Each nested message is first fully encoded
 * into its own byte array by metadata, document or occurrence, because a length-delimited field's
 * byte count must precede its content. Each document holds its occurrences, sorted with adjacent
 * duplicates dropped. Each occurrence holds a packed three-int range, a symbol and optional roles.
 */
package bradalia.jdt;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Hand-rolled protobuf wire encoder for scip.proto (proto3). */
final class ScipWriter {
    static final int TEXT_ENCODING_UTF8 = 1, POSITION_UTF16 = 2;

    private ScipWriter() {
    }

    /**
     * Documents appear in the map's iteration order; an empty map yields a file holding only
     * metadata.
     */
    static void write(Path out, String toolName, String toolVersion, String projectRoot,
            Map<String, List<Indexer.Occ>> docs) throws IOException {
        try (OutputStream os = Files.newOutputStream(out)) {
            CodedOutputStream cos = CodedOutputStream.newInstance(os, 65536);
            cos.writeByteArray(1, metadata(toolName, toolVersion, projectRoot)); // Index.metadata
            for (var e : docs.entrySet()) {
                cos.writeByteArray(2, document(e.getKey(), e.getValue())); // Index.documents
            }
            // The coded stream keeps up to 65536 bytes in its own buffer, so without this flush
            // closing os would drop the tail.
            cos.flush();
        }
    }

    private static byte[] metadata(String name, String version, String root) throws IOException {
        ByteArrayOutputStream tool = new ByteArrayOutputStream();
        CodedOutputStream t = CodedOutputStream.newInstance(tool);
        t.writeString(1, name); // ToolInfo.name
        t.writeString(2, version); // ToolInfo.version
        t.flush();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CodedOutputStream c = CodedOutputStream.newInstance(b);
        c.writeByteArray(2, tool.toByteArray()); // Metadata.tool_info
        c.writeString(3, root); // Metadata.project_root
        c.writeEnum(4, TEXT_ENCODING_UTF8); // Metadata.text_document_encoding
        c.flush();
        return b.toByteArray();
    }

    private static byte[] document(String path, List<Indexer.Occ> occs) throws IOException {
        // occurrences are written in sorted order; adjacent duplicates are dropped
        List<Indexer.Occ> sorted = new ArrayList<>(occs);
        // A null comparator means natural ordering, so Indexer.Occ must be Comparable.
        // Deduplication only catches equal occurrences that sort next to each other.
        sorted.sort(null);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CodedOutputStream c = CodedOutputStream.newInstance(b);
        c.writeString(1, path); // Document.relative_path
        Indexer.Occ prev = null;
        for (Indexer.Occ o : sorted) {
            // prev starts as null, so the first occurrence is always written.
            if (o.equals(prev)) {
                continue;
            }
            prev = o;
            c.writeByteArray(2, occurrence(o)); // Document.occurrences
        }
        c.writeString(4, "java"); // Document.language
        c.writeEnum(6, POSITION_UTF16); // Document.position_encoding
        c.flush();
        return b.toByteArray();
    }

    private static byte[] occurrence(Indexer.Occ o) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(64 + o.symbol().length());
        CodedOutputStream c = CodedOutputStream.newInstance(b);
        // Occurrence.range (field 1) is a packed int32 run: its byte length
        // precedes the values
        int[] range = { o.line(), o.start(), o.end() };
        // For range {3, 10, 200} the sizes are 1, 1 and 2 bytes, giving a length of 4; any
        // negative int32 takes 10 bytes.
        int size = 0;
        for (int v : range) {
            size += CodedOutputStream.computeInt32SizeNoTag(v);
        }
        c.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        c.writeUInt32NoTag(size);
        for (int v : range) {
            c.writeInt32NoTag(v);
        }
        c.writeString(2, o.symbol()); // Occurrence.symbol
        // Zero is the proto3 default, so leaving the field out decodes as 0 anyway.
        if (o.roles() != 0) {
            c.writeInt32(3, o.roles()); // Occurrence.symbol_roles
        }
        c.flush();
        return b.toByteArray();
    }
}
