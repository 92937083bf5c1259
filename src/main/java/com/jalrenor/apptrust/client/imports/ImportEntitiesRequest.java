/*
 * Splits the content into ImportRequest messages that keep the original byte order; every chunk
 * except the last holds exactly CHUNK_SIZE bytes.
 */
package com.jalrenor.apptrust.client.imports;

import com.google.protobuf.ByteString;
import com.jalrenor.apptrust.v1.importService.Import;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Content to import, sent as chunks of at most {@link #CHUNK_SIZE} bytes.
 */
@RequiredArgsConstructor
public class ImportEntitiesRequest {
    public static final int CHUNK_SIZE = 64 * 1024;

    private final byte[] content;

    public List<Import.ImportRequest> toImportRequests() {
        List<Import.ImportRequest> requests = new ArrayList<>();
        // For 200,000 bytes the offsets are 0, 65536, 131072 and 196608, giving chunks of 65536,
        // 65536, 65536 and 3392 bytes. Empty content gives an empty list.
        for (int offset = 0; offset < content.length; offset += CHUNK_SIZE) {
            int length = Math.min(CHUNK_SIZE, content.length - offset);
            // ByteString.copyFrom copies the range, so changing content afterwards does not alter
            // requests that are already built.
            requests.add(Import.ImportRequest.newBuilder()
                    .setData(ByteString.copyFrom(content, offset, length))
                    .build());
        }
        return requests;
    }
}
