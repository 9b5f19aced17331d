/*
 * Only PutRecord is served here, while Firehose also has PutRecordBatch and stream calls; records
 * stay in memory per stream rather than reaching a destination.
 */
package stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import stubs.aws.AwsStandIn.AwsError;
import stubs.aws.AwsStandIn.Call;
import stubs.aws.AwsStandIn.Reply;

/**
 * Part of the stand-in for AWS (see {@link AwsStandIn}): Kinesis Data Firehose. Delivery streams
 * keep the records PutRecord sends them, decoded from Base64, in memory.
 */
class FirehoseService {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final String accountId;
    private final Map<String, List<byte[]>> streams = new TreeMap<>();

    FirehoseService(String accountId) {
        this.accountId = accountId;
    }

    synchronized void createDeliveryStream(String name) {
        streams.putIfAbsent(name, new ArrayList<>());
    }

    synchronized List<byte[]> getRecords(String name) {
        return streams.containsKey(name) ? new ArrayList<>(streams.get(name)) : null;
    }

    synchronized Reply handle(Call call) throws IOException {
        String target = call.header("X-Amz-Target");
        if (!"Firehose_20150804.PutRecord".equals(target)) {
            throw new AwsError(400, "UnknownOperationException", "Unknown operation " + target);
        }
        JsonNode request = objectMapper.readTree(call.body);
        String name = request.path("DeliveryStreamName").asText();
        List<byte[]> records = streams.get(name);
        if (records == null) {
            throw new AwsError(400, "ResourceNotFoundException", "Firehose " + name + " under account " + accountId + " not found.");
        }
        JsonNode data = request.path("Record").path("Data");
        if (!data.isTextual()) throw new AwsError(400, "ValidationException", "Record.Data is required");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data.asText());
        } catch (IllegalArgumentException e) {
            throw new AwsError(400, "SerializationException", "Record.Data is not valid Base64");
        }
        records.add(bytes);
        String recordId = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        // Encrypted is always false here, whereas Firehose reports whether server-side encryption
        // is enabled.
        return Reply.json(objectMapper.createObjectNode().put("RecordId", recordId).put("Encrypted", false).toString());
    }
}
