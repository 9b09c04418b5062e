/*
 * Stand-in for the company gateway's back end: an in-memory store of the signed-in user's folders and files (with
 * revisions, encrypted blocks and keys), change feed, notifications, devices, workspaces and their keys, device
 * configuration, policies, shares, sign-in codes and tokens. Filled from gateway-data.json at start; GatewayServer
 * and KmsServer serve it. Tests call its public methods to act as another client or as the administrator.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.map.ObjectMapper;

public class GatewayStore {

    static final String DIR = "stubs/gateway/";
    static final ObjectMapper JSON = new ObjectMapper();
    private static final int BLOCK_SIZE = 1048576;
    private static final int TOKEN_SECONDS = 3600;
    private static final String[] ASSET_FIELDS = {"name", "parentId", "type", "size", "createdWhen", "modifiedWhen",
            "contentSignature", "contentSignatureType", "metadataSignature", "metadataSignatureType"};
    private static final Set<String> TEXT_TYPES = new HashSet<String>(Arrays.asList("txt", "text", "log", "csv", "md"));

    /** A refused request: its HTTP status and SimpleErrorResponse body. */
    public static class Failure extends RuntimeException {
        final int status;
        final Map<String, Object> body = new LinkedHashMap<String, Object>();

        Failure(int status, String messageCode, String errorMsg) {
            super(errorMsg);
            this.status = status;
            body.put("messageCode", messageCode);
            body.put("errorMsg", errorMsg);
        }

        Failure(Node conflicting) {
            this(409, "REVISION_ID_CONFLICT", "conflicts with " + conflicting.json.get("name"));
            body.put("conflictingAssetId", conflicting.json.get("assetId"));
            body.put("conflictingRevId", conflicting.json.get("revId"));
            body.put("conflictingName", conflicting.json.get("name"));
            body.put("conflictingAssetType", conflicting.json.get("type"));
        }
    }

    static class Block {
        final Map<String, Object> meta;
        final byte[] data;

        Block(Map<String, Object> meta, byte[] data) {
            this.meta = meta;
            this.data = data;
        }
    }

    static class Revision {
        Map<String, Object> asset;
        String contentKey;
        List<Block> blocks;
    }

    static class Node {
        Map<String, Object> json;
        String deviceId;
        boolean deleted;
        final List<Revision> revisions = new ArrayList<Revision>();
    }

    private final Map<String, Object> user;
    private final List<Map<String, Object>> users;
    private final byte[] userKey;
    private final byte[] kmsMasterKey;
    private final List<Map<String, Object>> workspaces;
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
    private final Set<String> pendingDelete = new HashSet<String>();
    private final Map<String, Object> deviceConfiguration;
    private final Map<String, Object> policies;
    private final Map<String, Node> assets = new LinkedHashMap<String, Node>();
    private final List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>();
    private final Map<String, Map<String, Object>> uploads = new HashMap<String, Map<String, Object>>();
    private final Map<String, TreeMap<Integer, Block>> uploadBlocks = new HashMap<String, TreeMap<Integer, Block>>();
    private final Map<String, Block> heldBlocks = new HashMap<String, Block>();
    private final List<Map<String, Object>> shares = new ArrayList<Map<String, Object>>();
    private final List<String> pendingNotifications = new LinkedList<String>();
    private final Set<String> codes = new HashSet<String>();
    private final Set<String> refreshTokens = new HashSet<String>();
    private final Map<String, Long> accessTokens = new HashMap<String, Long>();
    private final Set<String> nonces = new HashSet<String>();
    private int blocksReceived;
    private int idCounter = 1000;
    private int pollTimeout = 5;
    private boolean stopped;

    @SuppressWarnings("unchecked")
    GatewayStore() throws Exception {
        Map<String, Object> data = JSON.readValue(new File(DIR + "gateway-data.json"), Map.class);
        user = (Map<String, Object>) data.get("user");
        users = (List<Map<String, Object>>) data.get("users");
        userKey = b64((String) data.get("userKey"));
        kmsMasterKey = b64((String) data.get("kmsMasterKey"));
        workspaces = (List<Map<String, Object>>) data.get("workspaces");
        deviceConfiguration = (Map<String, Object>) data.get("deviceConfiguration");
        policies = (Map<String, Object>) data.get("policies");
        for (Map<String, Object> device : (List<Map<String, Object>>) data.get("devices"))
            devices.put((String) device.get("deviceId"), device);
        for (Map<String, Object> a : (List<Map<String, Object>>) data.get("assets")) {
            String text = (String) a.remove("text");
            Node node = new Node();
            node.deviceId = (String) a.get("deviceId");
            a.put("workspaceType", node.deviceId == null ? "SYNC" : "BACKUP");
            assets.put((String) a.get("assetId"), node);
            addRevision(node, describe(a, text == null ? null : text.getBytes("UTF-8")));
        }
    }

    // ---- sign-in and tokens

    public synchronized String newCode() {
        String code = UUID.randomUUID().toString();
        codes.add(code);
        return code;
    }

    /** oauth2/token: only codes and refresh tokens issued here (each used once) give new tokens. */
    public synchronized Map<String, Object> token(Map<String, Object> params) {
        boolean known = "authorization_code".equals(params.get("grant_type")) ? codes.remove(params.get("code"))
                : "refresh_token".equals(params.get("grant_type")) && refreshTokens.remove(params.get("refresh_token"));
        if (!known)
            throw new Failure(401, "INVALID_GRANT", "unknown code or refresh token");
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        refreshTokens.add(refresh);
        return map("access_token", access, "refresh_token", refresh, "token_type", "Bearer", "expires_in", TOKEN_SECONDS);
    }

    public synchronized boolean isValidToken(String accessToken) {
        Long expiry = accessTokens.get(accessToken);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /** Every access token issued so far is refused from now on (and the refresh tokens too if asked). */
    public synchronized void expireTokens(boolean refreshTokensToo) {
        accessTokens.clear();
        if (refreshTokensToo)
            refreshTokens.clear();
    }

    // ---- user, devices, workspaces, configuration, policies

    public Map<String, Object> getUser() {
        return user;
    }

    public List<Map<String, Object>> searchUsers(String text) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> u : users)
            for (String field : new String[] {"loginName", "firstName", "lastName", "email"})
                if (String.valueOf(u.get(field)).toLowerCase().contains(text.toLowerCase())) {
                    found.add(u);
                    break;
                }
        return found;
    }

    public synchronized Map<String, Object> createDevice(Map<String, Object> device) {
        String id = "mob-" + (++idCounter);
        device.put("deviceId", id);
        device.put("userId", user.get("userId"));
        device.put("type", "DEVICE");
        device.put("sysCreatedWhen", now());
        device.put("sysModifiedWhen", now());
        devices.put(id, device);
        return device;
    }

    public synchronized List<Map<String, Object>> getDevices() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> device : devices.values())
            if (!pendingDelete.contains(device.get("deviceId")))
                list.add(device);
        return list;
    }

    /** From now on the device's requests get 403 PENDING_DELETE_DEVICE (a PC device: its backups PENDING_DELETE_TARGET_DEVICE). */
    public synchronized void setDevicePendingDelete(String deviceId) {
        pendingDelete.add(deviceId);
        pushNotification("DEVICE_CONFIG");
    }

    synchronized void checkDevice(String deviceId) {
        if (pendingDelete.contains(deviceId))
            throw new Failure(403, "PENDING_DELETE_DEVICE", "device " + deviceId + " is being deleted");
    }

    public synchronized Map<String, Object> mobileWorkspaces() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> ws : workspaces)
            if (ws.get("deviceId") != null && !pendingDelete.contains(ws.get("deviceId")))
                list.add(workspaceJson(ws, isFeatureEnabled("CUSTOMER_MANAGED_KEYS") ? kmsMasterKey : userKey));
        return map("devices", getDevices(), "workspaces", list);
    }

    /** The configuration of a registered device. */
    public synchronized Map<String, Object> deviceConfiguration(String deviceId, String kmsUrl) {
        if (!devices.containsKey(deviceId))
            throw new Failure(404, "DEVICE_NOT_FOUND", "no device " + deviceId);
        Map<String, Object> config = new LinkedHashMap<String, Object>(deviceConfiguration);
        config.put("keyStack", Arrays.asList(map("keyData", b64(userKey))));
        config.put("workspaces", Arrays.asList(workspaceJson(workspace(null), userKey)));
        config.put("cmkConfig", map("kmsUrl", kmsUrl));
        return config;
    }

    @SuppressWarnings("unchecked")
    private boolean isFeatureEnabled(String featureType) {
        for (Map<String, Object> f : (List<Map<String, Object>>) deviceConfiguration.get("features"))
            if (featureType.equals(f.get("featureType")))
                return Boolean.TRUE.equals(f.get("enabled"));
        return false;
    }

    /** Turns a feature (SYNC_SHARE, CUSTOMER_MANAGED_KEYS) on or off and notifies DEVICE_CONFIG. */
    @SuppressWarnings("unchecked")
    public synchronized void setFeature(String featureType, boolean enabled) {
        for (Map<String, Object> f : (List<Map<String, Object>>) deviceConfiguration.get("features"))
            if (featureType.equals(f.get("featureType")))
                f.put("enabled", enabled);
        pushNotification("DEVICE_CONFIG");
    }

    /** Allows or forbids sync over metered networks and notifies DEVICE_CONFIG. */
    public synchronized void setSyncOverMetered(boolean allowed) {
        deviceConfiguration.put("syncOverMetered", allowed);
        pushNotification("DEVICE_CONFIG");
    }

    /** kind "sync" or "sharing". */
    public synchronized Object policies(String kind) {
        return policies.get(kind);
    }

    /** Replaces the "sync" or "sharing" policies by a JSON array of Policy and notifies SYNC_POLICY / SHARING_SCOPE_POLICY. */
    public synchronized void setPolicies(String kind, String json) throws Exception {
        policies.put(kind, JSON.readValue(json, List.class));
        pushNotification("sync".equals(kind) ? "SYNC_POLICY" : "SHARING_SCOPE_POLICY");
    }

    // ---- folders and files

    /** The live assets under parentId ("0" = top level) of a workspace type, of one device if deviceId is given. */
    public synchronized List<Map<String, Object>> list(String parentId, String workspaceType, String deviceId) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Node node : assets.values())
            if (!node.deleted && parentId.equals(node.json.get("parentId"))
                    && (workspaceType == null || workspaceType.equals(node.json.get("workspaceType")))
                    && (deviceId == null || deviceId.equals(node.deviceId)))
                list.add(node.json);
        return list;
    }

    /** As another client: a new SYNC folder. */
    public Map<String, Object> createFolder(String parentId, String name) throws Exception {
        return commit(describe(map("parentId", parentId, "name", name, "type", "FOLDER"), null), "AQAAAAEA", new ArrayList<Block>());
    }

    /** As another client: a new SYNC file, or a new revision of assetId if given. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createFile(String parentId, String name, byte[] content, String assetId) throws Exception {
        Map<String, Object> meta = describe(map("parentId", parentId, "name", name, "type", "FILE"), content);
        if (assetId != null) {
            meta.put("assetId", assetId);
            meta.put("revId", live(assetId).json.get("revId"));
        }
        return commit(meta, (String) meta.remove("contentKey"), (List<Block>) meta.remove("blocks"));
    }

    /** One-shot upload (or folder) and upload commit: a new SYNC asset, or a new revision of metadata.assetId. */
    synchronized Map<String, Object> commit(Map<String, Object> metadata, String contentKey, List<Block> blocks) {
        Node node = checkConflicts(metadata);
        boolean created = node == null;
        if (created) {
            node = new Node();
            assets.put("as" + (++idCounter), node);
            metadata.put("assetId", "as" + idCounter);
        }
        metadata.put("workspaceType", "SYNC");
        metadata.put("contentKey", contentKey);
        metadata.put("blocks", blocks);
        addRevision(node, metadata);
        change(created ? "ASSET_CREATED" : "ASSET_MODIFIED", node);
        return node.json;
    }

    /** 400 without the parent folder, 409 for a sibling of the same name or a revision that isn't the latest; the asset updated, if any. */
    private Node checkConflicts(Map<String, Object> metadata) {
        Node node = assets.get(metadata.get("assetId"));
        if (node != null && node.deleted)
            node = null;
        String parentId = (String) metadata.get("parentId");
        Node parent = assets.get(parentId);
        if (!"0".equals(parentId) && (parent == null || parent.deleted || !"FOLDER".equals(parent.json.get("type"))))
            throw new Failure(400, "PARENT_FOLDER_NOT_FOUND", "no folder " + parentId);
        for (Node other : assets.values())
            if (other != node && !other.deleted && other.deviceId == null && parentId.equals(other.json.get("parentId"))
                    && other.json.get("name").equals(metadata.get("name")))
                throw new Failure(other);
        if (node != null && metadata.get("revId") != null && !String.valueOf(metadata.get("revId")).equals(node.json.get("revId")))
            throw new Failure(node);
        return node;
    }

    @SuppressWarnings("unchecked")
    private void addRevision(Node node, Map<String, Object> metadata) {
        Revision rev = new Revision();
        rev.contentKey = (String) metadata.get("contentKey");
        rev.blocks = (List<Block>) metadata.get("blocks");
        rev.asset = map("assetId", metadata.get("assetId"), "revId", String.valueOf(node.revisions.size() + 1));
        for (String field : ASSET_FIELDS)
            rev.asset.put(field, metadata.get(field));
        rev.asset.put("workspaceType", metadata.get("workspaceType"));
        rev.asset.put("localityId", "1");
        node.revisions.add(rev);
        node.json = rev.asset;
    }

    /** Deletes the asset and everything under it. */
    public synchronized void delete(String assetId) {
        Node node = live(assetId);
        node.deleted = true;
        change("ASSET_DELETED", node);
        for (Node child : new ArrayList<Node>(assets.values()))
            if (!child.deleted && assetId.equals(child.json.get("parentId")))
                delete((String) child.json.get("assetId"));
    }

    private Node live(String assetId) {
        Node node = assets.get(assetId);
        if (node == null || node.deleted)
            throw new Failure(404, "ASSET_NOT_FOUND", "no asset " + assetId);
        return node;
    }

    synchronized Revision revision(String assetId, String revId) {
        Node node = live(assetId);
        if (pendingDelete.contains(node.deviceId))
            throw new Failure(403, "PENDING_DELETE_TARGET_DEVICE", "device " + node.deviceId + " is being deleted");
        int n = revId.matches("\\d{1,9}") ? Integer.parseInt(revId) : 0;
        if (n < 1 || n > node.revisions.size())
            throw new Failure(404, "REVISION_NOT_FOUND", "no revision " + revId);
        return node.revisions.get(n - 1);
    }

    /** FileRevisionMetadata: the asset of that revision, numBlocks and the content key the client sent. */
    public synchronized Map<String, Object> revisionMetadata(String assetId, String revId) {
        Revision rev = revision(assetId, revId);
        Map<String, Object> metadata = new LinkedHashMap<String, Object>(rev.asset);
        metadata.put("numBlocks", rev.blocks.size());
        metadata.put("contentKey", map("keyData", rev.contentKey));
        return metadata;
    }

    /** The plain content of a file revision, decrypted with the keys of its workspace. */
    @SuppressWarnings("unchecked")
    public synchronized byte[] getContent(String assetId, String revId) throws Exception {
        Revision rev = revision(assetId, revId);
        byte[] contentKey = unwrap(workspaceKey(assets.get(assetId).deviceId), rev.contentKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Block block : rev.blocks) {
            byte[] blockKey = unwrap(contentKey, (String) ((Map<String, Object>) block.meta.get("blockKey")).get("keyData"));
            InflaterOutputStream inflater = new InflaterOutputStream(out);
            inflater.write(aes(Cipher.DECRYPT_MODE, blockKey, block.data));
            inflater.finish();
        }
        return out.toByteArray();
    }

    /** An HTML page for a text file; other formats are refused with 415 FILE_PREVIEW_FORMAT_NOT_SUPPORTED. */
    public String preview(String assetId, String revId) throws Exception {
        String name = String.valueOf(revision(assetId, revId).asset.get("name"));
        if (!TEXT_TYPES.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase()))
            throw new Failure(415, "FILE_PREVIEW_FORMAT_NOT_SUPPORTED", "no preview for " + name);
        String text = new String(getContent(assetId, revId), "UTF-8");
        return "<html><head><meta charset=\"utf-8\"></head><body><pre>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre></body></html>";
    }

    // ---- chunked uploads

    public synchronized Map<String, Object> initiateUpload(Map<String, Object> metadata) {
        checkConflicts(metadata);
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, metadata);
        uploadBlocks.put(uploadId, new TreeMap<Integer, Block>());
        return map("uploadId", uploadId, "blockSize", BLOCK_SIZE);
    }

    private TreeMap<Integer, Block> upload(String uploadId) {
        if (!uploads.containsKey(uploadId))
            throw new Failure(404, "UPLOAD_NOT_FOUND", "no upload " + uploadId);
        return uploadBlocks.get(uploadId);
    }

    /** SENDONCE for a block held already (the same raw content), which then needs no upload; SEND otherwise. */
    public synchronized Map<String, Object> blockMetadata(String uploadId, List<Map<String, Object>> blocks) {
        TreeMap<Integer, Block> received = upload(uploadId);
        List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> meta : blocks) {
            Block held = heldBlocks.get(meta.get("rawSignature"));
            if (held != null) {
                Map<String, Object> copy = new LinkedHashMap<String, Object>(held.meta);
                copy.put("blockNumber", meta.get("blockNumber"));
                copy.put("blockKey", map("keyData", meta.get("blockKey")));
                received.put(((Number) meta.get("blockNumber")).intValue(), new Block(copy, held.data));
            }
            types.add(map("uploadType", held != null ? "SENDONCE" : "SEND"));
        }
        return map("blockUploadTypes", types);
    }

    public synchronized void putBlock(String uploadId, Map<String, Object> meta, byte[] data) {
        upload(uploadId).put(((Number) meta.get("blockNumber")).intValue(), block(meta, data));
    }

    /** Keeps a block as the client sent it (its blockKey string becomes {keyData}) for downloads and SENDONCE. */
    synchronized Block block(Map<String, Object> meta, byte[] data) {
        blocksReceived++;
        meta.put("blockKey", map("keyData", meta.get("blockKey")));
        Block block = new Block(meta, data);
        heldBlocks.put((String) meta.get("rawSignature"), block);
        return block;
    }

    /** How many blocks clients have sent, in one-shot and chunked uploads (SENDONCE blocks are not sent). */
    public synchronized int getBlocksReceived() {
        return blocksReceived;
    }

    /** body: {contentKey:{keyData}, uploadId, blocks:[{start,end}]} (inclusive ranges). */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> commitUpload(String uploadId, Map<String, Object> body) {
        TreeMap<Integer, Block> received = upload(uploadId);
        TreeSet<Integer> numbers = new TreeSet<Integer>();
        for (Map<String, Object> range : (List<Map<String, Object>>) body.get("blocks"))
            for (int n = ((Number) range.get("start")).intValue(); n <= ((Number) range.get("end")).intValue(); n++)
                numbers.add(n);
        List<Block> blocks = new ArrayList<Block>();
        for (int n : numbers) {
            if (!received.containsKey(n))
                throw new Failure(400, "BLOCK_NOT_FOUND", "block " + n + " was not uploaded");
            blocks.add(received.get(n));
        }
        Map<String, Object> asset = commit(uploads.get(uploadId), (String) ((Map<String, Object>) body.get("contentKey")).get("keyData"), blocks);
        cancelUpload(uploadId);
        return asset;
    }

    public synchronized void cancelUpload(String uploadId) {
        upload(uploadId);
        uploads.remove(uploadId);
        uploadBlocks.remove(uploadId);
    }

    // ---- change feed and notifications

    private void change(String changeType, Node node) {
        changes.add(map("changeId", String.valueOf(changes.size() + 1), "changeType", changeType, "asset", node.json));
        notifyAll();
    }

    /** The gateway restored from a backup: its change feed starts again, and the ids it issued before are unknown. */
    public synchronized void restartChangeFeed() {
        changes.clear();
    }

    /** since "now": no entries; 409 for an id never issued ("0" is the start). */
    public synchronized Map<String, Object> changes(String since) {
        int from = "now".equals(since) ? changes.size() : since != null && since.matches("\\d{1,9}") ? Integer.parseInt(since) : -1;
        if (from < 0 || from > changes.size())
            throw new Failure(409, "CHANGE_ID_NOT_FOUND", "no change id " + since);
        return map("entries", new ArrayList<Map<String, Object>>(changes.subList(from, changes.size())),
                "lastChangeId", String.valueOf(changes.size()));
    }

    /** Queues a notification (SYNC, SYNC_POLICY, SHARING_SCOPE_POLICY, DEVICE_CONFIG, USER_GROUP_CHANGE) for the long poll. */
    public synchronized void pushNotification(String notificationType) {
        pendingNotifications.add(notificationType);
        notifyAll();
    }

    /** The long poll: a Notification once a change after since or a queued notification is there; null after the timeout. */
    public synchronized Map<String, Object> poll(String since) throws InterruptedException {
        int seen = since != null && since.matches("\\d{1,9}") ? Integer.parseInt(since) : changes.size();
        long end = System.currentTimeMillis() + pollTimeout * 1000L;
        while (!stopped) {
            if (changes.size() > seen || !pendingNotifications.isEmpty())
                return map("notificationType", changes.size() > seen ? "SYNC" : pendingNotifications.remove(0),
                        "lastChangeId", String.valueOf(changes.size()), "delay", 0);
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                break;
            wait(left);
        }
        return null;
    }

    public synchronized int getPollTimeout() {
        return pollTimeout;
    }

    public synchronized void setPollTimeout(int seconds) {
        pollTimeout = seconds;
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    // ---- shares, customer-managed keys

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> share(Map<String, Object> share) {
        List<Map<String, Object>> files = (List<Map<String, Object>>) share.get("files");
        if (files == null || files.isEmpty())
            throw new Failure(400, "NO_FILES", "nothing to share");
        for (Map<String, Object> file : files)
            revision((String) file.get("assetId"), String.valueOf(file.get("revId")));
        share.put("shareId", "sh-" + (++idCounter));
        shares.add(share);
        return map("shareId", share.get("shareId"), "status", "ACTIVE");
    }

    public synchronized List<Map<String, Object>> getShares() {
        return shares;
    }

    public synchronized String newNonce() {
        String nonce = UUID.randomUUID().toString();
        nonces.add(nonce);
        return nonce;
    }

    /** The KMS unwrap: the key wrapped with the master key, for a nonce issued here and not used yet. */
    public synchronized String kmsUnwrap(String keyData, String nonce) throws Exception {
        if (!nonces.remove(nonce))
            throw new Failure(403, "INVALID_NONCE", "nonce not issued or already used");
        return b64(unwrap(kmsMasterKey, keyData));
    }

    // ---- crypto (contract: AESWrap, zlib + AES/CBC with the SHA-256 of the raw block and a zero IV)

    /** The workspace of a PC device's backups, or the SYNC one for null. */
    private Map<String, Object> workspace(String deviceId) {
        for (Map<String, Object> ws : workspaces)
            if (deviceId == null ? ws.get("deviceId") == null : deviceId.equals(ws.get("deviceId")))
                return ws;
        throw new IllegalStateException("no workspace for " + deviceId);
    }

    private byte[] workspaceKey(String deviceId) {
        return b64((String) workspace(deviceId).get("key"));
    }

    private Map<String, Object> workspaceJson(Map<String, Object> ws, byte[] kek) {
        try {
            return map("workspaceId", ws.get("workspaceId"), "workspaceType", ws.get("workspaceType"), "deviceId", ws.get("deviceId"),
                    "wsKey", map("keyData", wrap(kek, b64((String) ws.get("key")))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Asset metadata as a client sends it, with content, content key and blocks encrypted as the client does. */
    private Map<String, Object> describe(Map<String, Object> a, byte[] content) throws Exception {
        String when = a.containsKey("modifiedWhen") ? (String) a.get("modifiedWhen") : now();
        a.put("createdWhen", when);
        a.put("modifiedWhen", when);
        a.put("size", content == null ? 0 : content.length);
        a.put("metadataSignature", sha1(("" + a.get("name") + a.get("size") + when + when).getBytes("UTF-8")));
        a.put("metadataSignatureType", "SHA1");
        List<Block> blocks = new ArrayList<Block>();
        a.put("blocks", blocks);
        a.put("contentKey", "AQAAAAEA");
        if (content == null)
            return a;
        a.put("contentSignature", sha1(content));
        a.put("contentSignatureType", "SHA1");
        byte[] contentKey = MessageDigest.getInstance("SHA-256").digest(content);
        a.put("contentKey", wrap(workspaceKey((String) a.get("deviceId")), contentKey));
        for (int off = 0; off < content.length; off += BLOCK_SIZE) {
            byte[] raw = Arrays.copyOfRange(content, off, Math.min(content.length, off + BLOCK_SIZE));
            byte[] blockKey = MessageDigest.getInstance("SHA-256").digest(raw);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(zipped, new Deflater());
            deflater.write(raw);
            deflater.close();
            byte[] data = aes(Cipher.ENCRYPT_MODE, blockKey, zipped.toByteArray());
            blocks.add(new Block(map("blockNumber", blocks.size(), "rawDataSize", raw.length, "rawSignature", sha1(raw),
                    "rawSignatureType", "SHA1", "blockSignature", sha1(data), "blockSignatureType", "SHA1", "dataSize", data.length,
                    "compressionType", "ZLIB", "blockKey", map("keyData", wrap(contentKey, blockKey))), data));
        }
        return a;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static String wrap(byte[] kek, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
        return b64(cipher.wrap(new SecretKeySpec(key, "AES")));
    }

    private static byte[] unwrap(byte[] kek, String wrapped) throws Exception {
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
        return cipher.unwrap(b64(wrapped), "AES", Cipher.SECRET_KEY).getEncoded();
    }

    private static String sha1(byte[] data) throws Exception {
        return b64(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] b64(String data) {
        return Base64.getDecoder().decode(data);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
