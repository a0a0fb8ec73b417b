/*
 * Stand-in for the app's backend API and its S3 store, neither of which can be had here. One small
 * HTTP server (the JDK's com.sun.net.httpserver and Gson) answers every call of api/APIService and
 * the S3 PUT/GET of aws/AwsS3Provider on 127.0.0.1, from state loaded from seed.json (a fresh copy
 * per instance) and changed by the calls. The API and S3 each listen on a free port of their own.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every API call runs on a pooled daemon thread, but its handler runs inside the lock of the
 * shared state object, so handlers read and change the seed-derived JSON one call at a time. A
 * handler rejects a call by throwing Refused, and serveApi turns that into a JSON reply with the
 * Refused status. Routes are tried in the order they were registered, matching the method and each
 * slash-separated segment without regard to case, and each {} segment is captured as a param. Only
 * routes marked auth look up the bearer token in the state's "tokens". S3 objects live in a
 * separate concurrent map outside that lock, and the constructor fills it with generated content
 * for each placeholder URL in the seed.
 */
public class StandInServer {

    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    private static final int TOKEN_SECONDS = 86399;
    private static final String S3_PLACEHOLDER = "{S3}";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    private static final DateTimeFormatter RFC_1123 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

    /** Work order statuses: enums/WorkOrderState plus 6, completed by the technician and awaiting closing. */
    private static final int PENDING = 1, IN_PROGRESS = 2, CLOSED = 3, CANCELLED = 4, ASSIGNED = 5, COMPLETED = 6;
    private static final String[] WORK_ORDER_STATUS = {"", "Pending", "In Progress", "Closed", "Cancelled", "Assigned", "Completed"};
    /** Purchase order statuses: 2 awaits approval; PodetailsFragment sends 3, 4 or 5. */
    private static final int PO_PENDING_APPROVAL = 2;
    private static final String[] PO_STATUS = {"", "Draft", "Pending Approval", "Approved", "Review", "Rejected"};
    private static final String CHECKLIST_SUBMITTED = "1", CHECKLIST_APPROVED = "2";

    /** App-side helper fields of a posted WorkOrder that the server does not keep. */
    private static final Set<String> APP_ONLY = new HashSet<>(Arrays.asList("state", "media", "isSubmissionInProgress",
            "isUpdatedToProgress", "workOrderActivity", "attachments", "workOrderItems"));
    /** Fields of a work order that only the server sets. */
    private static final Set<String> SERVER_OWNED = new HashSet<>(Arrays.asList("id", "workOrderId", "workOrderNumber",
            "workOrderStatusId", "dBAName", "assignedTo", "closedDate", "closedBy", "lastUpdatedDate", "lastUpdatedBy"));
    /** Fields that UpdateWorkOrder, TechnicianComplete and CompleteWorkOrder take from the posted work order. */
    private static final String[] EDITABLE = {"description", "notes", "entryNotes", "entryPermission", "permissionToEnter",
            "workOrderPermissionId", "workOrderPriorityId", "workOrderCategoryId", "workOrderRequestTypeId", "requiredDate",
            "describeWorkPerformed", "workPerformedBy", "tenantSignature", "signatureCapturedDate", "isCOVID19",
            "workFinishedDate", "workFinishedTime", "takenBy"};

    private final HttpServer api;
    private final HttpServer s3;
    private final ExecutorService executor;
    private final Map<String, S3Object> objects = new ConcurrentHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final JsonObject state;

    private StandInServer() throws IOException {
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        api = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        s3 = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        api.createContext("/", this::serveApi);
        s3.createContext("/", this::serveS3);
        api.setExecutor(executor);
        s3.setExecutor(executor);

        String seed = readSeed();
        seedObjects(seed);
        state = new JsonParser().parse(seed.replace(S3_PLACEHOLDER, s3Url())).getAsJsonObject();
        state.add("tokens", new JsonObject());
        registerRoutes();

        api.start();
        s3.start();
    }

    /** Starts a server with a fresh copy of the seed on two free ports of 127.0.0.1. */
    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The API root, e.g. "http://127.0.0.1:41234/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/";
    }

    /** The S3 root: baseUrl-like, and s3Url() + "bucket/key" is the object's URL. */
    public String s3Url() {
        return "http://127.0.0.1:" + s3.getAddress().getPort() + "/";
    }

    public void stop() {
        api.stop(0);
        s3.stop(0);
        executor.shutdownNow();
    }

    /**
     * The live state, shaped as seed.json, plus "tokens" (token -> userId, expires in epoch ms).
     * Keys starting with "_" are the server's own and never sent. Hold the lock of the returned
     * object while reading or changing it.
     */
    public JsonObject state() {
        return state;
    }

    /** Puts the state back to a fresh copy of the seed, with no tokens issued. */
    public void reset() {
        JsonObject fresh = new JsonParser().parse(readSeed().replace(S3_PLACEHOLDER, s3Url())).getAsJsonObject();
        synchronized (state) {
            for (String key : new ArrayList<>(state.keySet())) {
                state.remove(key);
            }
            for (Map.Entry<String, JsonElement> entry : fresh.entrySet()) {
                state.add(entry.getKey(), entry.getValue());
            }
            state.add("tokens", new JsonObject());
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start();
        System.out.println("API " + server.baseUrl());
        System.out.println("S3  " + server.s3Url());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------------------------------------
    // Routes

    private void registerRoutes() {
        on("POST", "token", false, this::token);
        on("GET", "GetProfile", true, r -> ok(result("data", profile(r.user))));
        on("POST", "api/UserDevices/InsertUserDevice", true, this::insertUserDevice);
        on("POST", "api/UserDevices/InactivateUserDevice", true, this::inactivateUserDevice);
        on("GET", "api/User/GetApplicationEssentials", true, r -> ok(out(state.get("applicationEssentials"))));
        on("GET", "api/WorkOrderCategory/GetList", true,
                r -> ok(result("workOrderCategories", out(state.get("workOrderCategories")))));
        on("GET", "api/ItemCategories/GetListWithItems", true, r -> ok(result("data", out(state.get("itemCategories")))));
        on("GET", "api/ManagementWorkOrderEmployees/GetList", true, this::managementEmployees);
        on("GET", "api/WorkOrderLeasingEmployees/GetList", true, this::leasingEmployees);
        on("GET", "api/UserDBAs/GetList", true, this::userDbas);

        on("GET", "GetRoomTypeAttributesByDBAId", true, this::roomTypes);
        on("GET", "GetMoveOutsByDBAId", true, this::moveOuts);
        on("POST", "UpdateMoveOuts", true, this::updateMoveOuts);

        on("GET", "GetMoveIns", true, this::moveIns);
        on("GET", "GetMoveInCheckList", true, this::moveInCheckList);
        on("POST", "ApproveCheckList", true, this::approveCheckList);

        on("GET", "GetPurchaseOrdersDBAList", true, this::purchaseOrders);
        on("GET", "GetPurchaseOrderDetails", true, this::purchaseOrderDetails);
        on("POST", "UpdatePurchaseOrderStatus", true, this::updatePurchaseOrderStatus);

        on("GET", "GetDelinquencyByUserId", true, this::delinquencyTotals);
        on("GET", "GetDelinquency", true, this::delinquencyDetails);
        on("POST", "UpdateDelinquencyNotes", true, this::updateDelinquencyNotes);

        on("GET", "api/WorkOrders/GetPendingApprovals", true, r -> workOrders(r, wo -> status(wo) == PENDING));
        on("GET", "api/WorkOrders/GetAssignedList", true, r -> workOrders(r, wo -> status(wo) == ASSIGNED));
        on("GET", "api/WorkOrders/GetInProgressList", true, r -> workOrders(r, wo -> status(wo) == IN_PROGRESS));
        on("GET", "api/WorkOrders/GetTechnicianList", true, r -> workOrders(r,
                wo -> (status(wo) == ASSIGNED || status(wo) == IN_PROGRESS) && assignedTo(wo, r.user)));
        on("GET", "api/WorkOrders/GetTechnicianCompletedList", true,
                r -> workOrders(r, wo -> status(wo) == COMPLETED && assignedTo(wo, r.user)));
        on("GET", "api/WorkOrders/GetCompletedWorkOrders", true, r -> workOrders(r, wo -> status(wo) == COMPLETED));
        // The drawer has no entry for the two completed lists, so the closed list also carries the
        // orders awaiting closing (6); CompleteWorkOrder moves them to 3 there.
        on("GET", "api/WorkOrders/GetClosedWorkOrders", true,
                r -> workOrders(r, wo -> status(wo) == COMPLETED || status(wo) == CLOSED || status(wo) == CANCELLED));
        on("GET", "api/WorkOrders/GetWorkOrderDetails/{}", true,
                r -> ok(result("data", out(workOrder(r.params.get(0))))));
        on("GET", "api/WorkOrders/GetApplicantsListforUnit/{}/{}", true, this::applicants);
        on("POST", "api/WorkOrders/CreateWorkOrder", true, this::createWorkOrder);
        on("POST", "api/WorkOrders/AssignWorkOrder", true, this::assignWorkOrder);
        on("POST", "api/WorkOrders/MoveToInprogress", true, this::moveToInProgress);
        on("POST", "api/WorkOrders/TechnicianComplete", true, this::technicianComplete);
        on("POST", "api/WorkOrders/UpdateWorkOrder", true, this::updateWorkOrder);
        on("POST", "api/WorkOrders/CompleteWorkOrder", true, this::completeWorkOrder);
    }

    private void on(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path.toLowerCase(Locale.ROOT).split("/"), auth, handler));
    }

    // ---------------------------------------------------------------------------------------------
    // Account

    private Reply token(Req request) {
        Map<String, String> form = request.form();
        if (!"password".equals(form.get("grant_type"))) {
            return new Reply(400, oauthError("unsupported_grant_type", "The authorization grant type is not supported."));
        }
        JsonObject user = find(state.get("users"), "userName", form.get("username"));
        if (user == null || !string(user, "password").equals(form.get("password"))) {
            return new Reply(400, oauthError("invalid_grant", "The user name or password is incorrect."));
        }
        ZonedDateTime issuedAt = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        long now = issuedAt.toInstant().toEpochMilli();
        long expires = now + TOKEN_SECONDS * 1000L;
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        JsonObject issued = new JsonObject();
        issued.addProperty("userId", string(user, "userId"));
        issued.addProperty("expires", expires);
        state.getAsJsonObject("tokens").add(token, issued);

        JsonObject login = new JsonObject();
        login.addProperty("access_token", token);
        login.addProperty("token_type", "bearer");
        login.addProperty("expires_in", TOKEN_SECONDS);
        login.addProperty("userName", string(user, "userName"));
        login.addProperty("fullName", string(user, "name"));
        login.addProperty("userId", string(user, "userId"));
        login.addProperty(".issued", RFC_1123.format(issuedAt));
        login.addProperty(".expires", RFC_1123.format(issuedAt.plusSeconds(TOKEN_SECONDS)));
        login.addProperty("lastLoginDate", ticks(now));
        return ok(login);
    }

    private JsonObject authenticate(Headers headers) {
        String value = headers.getFirst("Authorization");
        if (value == null) {
            return null;
        }
        String[] parts = value.trim().split("\\s+", 2);
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("bearer")) {
            return null;
        }
        JsonElement issued = state.getAsJsonObject("tokens").get(parts[1]);
        if (issued == null || issued.getAsJsonObject().get("expires").getAsLong() < System.currentTimeMillis()) {
            return null;
        }
        return find(state.get("users"), "userId", string(issued.getAsJsonObject(), "userId"));
    }

    private JsonObject profile(JsonObject user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("userId", string(user, "userId"));
        profile.addProperty("name", string(user, "name"));
        profile.addProperty("employeeId", string(user, "employeeId"));
        profile.add("applicationEssentials", out(state.get("applicationEssentials")));
        profile.add("profilePermissions", out(user.get("profilePermissions")));
        profile.addProperty("defaultDBAId", string(user, "defaultDBAId"));
        profile.addProperty("isFirstTime", false);
        profile.addProperty("lastUpdatedDate", user.get("lastUpdatedDate").getAsLong());
        JsonArray dbas = new JsonArray();
        for (JsonObject dba : userDbaList(user)) {
            JsonObject property = new JsonObject();
            property.addProperty("dbaName", string(dba, "dBAName"));
            property.addProperty("dbaId", string(dba, "dBAId"));
            dbas.add(property);
        }
        profile.add("dbas", dbas);
        profile.addProperty("showCOVID19Alert", isTrue(user, "showCOVID19Alert"));
        return profile;
    }

    private Reply insertUserDevice(Req request) {
        JsonObject body = request.json();
        String token = string(body, "deviceToken");
        if (token.isEmpty()) {
            throw new Refused(400, "A device token is required.");
        }
        JsonArray devices = array(request.user, "devices");
        JsonObject device = find(devices, "deviceToken", token);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("deviceToken", token);
            devices.add(device);
        }
        device.addProperty("platformId", integer(body, "platformId"));
        device.addProperty("isActive", true);
        return ok(result(true, null));
    }

    private Reply inactivateUserDevice(Req request) {
        JsonObject device = find(request.user.get("devices"), "deviceToken", string(request.json(), "deviceToken"));
        if (device == null) {
            throw new Refused(404, "Unknown device token.");
        }
        device.addProperty("isActive", false);
        return ok(result(true, null));
    }

    private Reply managementEmployees(Req request) {
        JsonArray list = new JsonArray();
        for (JsonObject dba : userDbaList(request.user)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("dBAId", string(dba, "dBAId"));
            entry.addProperty("dBAName", string(dba, "dBAName"));
            entry.add("assigneeList", employees("management", string(dba, "dBAId")));
            list.add(entry);
        }
        return ok(result("dBAWOEmployees", list));
    }

    private Reply leasingEmployees(Req request) {
        return ok(result("workOrderEmployees", employees("leasing", request.query("DBAId"))));
    }

    private JsonArray employees(String group, String dbaId) {
        JsonArray list = new JsonArray();
        for (JsonObject employee : objects(state.get("employees"))) {
            if (contains(employee.get("groups"), group) && contains(employee.get("dbaIds"), dbaId)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("employeeId", string(employee, "employeeId"));
                entry.addProperty("employeeName", string(employee, "employeeName"));
                list.add(entry);
            }
        }
        return list;
    }

    private Reply userDbas(Req request) {
        JsonArray list = new JsonArray();
        for (JsonObject dba : userDbaList(request.user)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("dBAName", string(dba, "dBAName"));
            entry.addProperty("dBAId", string(dba, "dBAId"));
            JsonArray units = new JsonArray();
            for (JsonObject unit : objects(dba.get("unitsInfo"))) {
                JsonObject tenant = primaryTenant(unit);
                JsonObject listed = pick(unit, "unitId", "unit", "unitNumber", "unitStatusId", "unitStatus");
                if (tenant != null) {
                    listed.addProperty("tenantName", string(tenant, "applicantName"));
                    listed.addProperty("phoneOrEmail", string(tenant, "phoneorEmail"));
                    listed.addProperty("petInformation", string(tenant, "petInformation"));
                }
                units.add(listed);
            }
            entry.add("unitsInfo", units);
            list.add(entry);
        }
        return ok(result("userDBAs", list));
    }

    // ---------------------------------------------------------------------------------------------
    // Move-outs

    private Reply roomTypes(Req request) {
        JsonArray list = new JsonArray();
        for (JsonObject roomType : objects(state.get("roomTypes"))) {
            if (string(roomType, "dbaId").equalsIgnoreCase(request.query("DBAId"))) {
                list.add(out(roomType));
            }
        }
        return ok(result("data", list));
    }

    private Reply moveOuts(Req request) {
        JsonArray list = new JsonArray();
        for (JsonObject moveOut : objects(state.get("moveOuts"))) {
            if (string(moveOut, "dbaId").equalsIgnoreCase(request.query("DBAId")) && !"transmitted".equals(string(moveOut, "_status"))) {
                list.add(out(moveOut));
            }
        }
        return ok(result("data", list));
    }

    /**
     * The app sends a completed move-out twice: first its data, then again with the S3 URLs of its
     * media. The first send stores it; the second marks it transmitted, so it is listed no more,
     * and turns each attribute's workOrderData into a work order. Both answer with the stored
     * move-out.
     */
    private Reply updateMoveOuts(Req request) {
        JsonElement sent = request.json().get("moveOutInfo");
        if (sent == null || !sent.isJsonObject()) {
            throw new Refused(400, "moveOutInfo is required.");
        }
        JsonObject moveOut = find(state.get("moveOuts"), "moveOutId", string(sent.getAsJsonObject(), "moveOutId"));
        if (moveOut == null) {
            throw new Refused(404, "Move-out not found.");
        }
        for (Map.Entry<String, JsonElement> field : sent.getAsJsonObject().entrySet()) {
            if (!field.getKey().startsWith("_")) {
                moveOut.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        int sends = integer(moveOut, "_sends") + 1;
        moveOut.addProperty("_sends", sends);
        if (sends < 2) {
            moveOut.addProperty("_status", "received");
            return ok(out(moveOut));
        }
        if (!"transmitted".equals(string(moveOut, "_status"))) {
            moveOut.addProperty("_status", "transmitted");
            moveOut.addProperty("_transmittedDate", now());
            for (JsonObject room : objects(moveOut.get("roomTypes"))) {
                for (JsonObject attribute : objects(room.get("attributes"))) {
                    JsonElement data = attribute.get("workOrderData");
                    if (data != null && data.isJsonObject()) {
                        workOrderFromMoveOut(request.user, moveOut, attribute, data.getAsJsonObject());
                    }
                }
            }
        }
        return ok(out(moveOut));
    }

    private void workOrderFromMoveOut(JsonObject user, JsonObject moveOut, JsonObject attribute, JsonObject data) {
        JsonObject body = pick(data, "requiredDate", "description", "notes", "entryNotes", "createdDate", "workAssignedTo",
                "workOrderPermissionId", "workOrderPriorityId", "workOrderCategoryId");
        body.addProperty("dBAId", string(moveOut, "dbaId"));
        JsonObject dba = dba(string(moveOut, "dbaId"));
        String unitNumber = string(data, "unitNumber").isEmpty() ? string(moveOut, "unitNumber") : string(data, "unitNumber");
        JsonObject unit = dba == null ? null : find(dba.get("unitsInfo"), "unitNumber", unitNumber);
        if (unit != null) {
            body.addProperty("unitId", string(unit, "unitId"));
        }
        body.addProperty("unitNumber", unitNumber);
        body.addProperty("tenantName", string(data, "tenantName").isEmpty() ? string(moveOut, "tenantName") : string(data, "tenantName"));
        if (string(body, "description").isEmpty()) {
            body.addProperty("description", string(attribute, "description") + " (move-out " + unitNumber + ")");
        }
        JsonObject workOrder = newWorkOrder(user, body, 5, "Move-Out");
        data.addProperty("workOrderId", string(workOrder, "workOrderId"));
    }

    // ---------------------------------------------------------------------------------------------
    // Move-ins

    private Reply moveIns(Req request) {
        JsonArray list = new JsonArray();
        for (JsonObject checkList : objects(state.get("moveIns"))) {
            if (CHECKLIST_SUBMITTED.equals(string(checkList, "checkListStatusId")) && onUserDba(request.user, string(checkList, "dbaId"))) {
                list.add(pick(checkList, "moveInCheckListId", "tenantUnitId", "tenantName", "dbaId", "dbaName", "unitDetails",
                        "unitNumber", "moveInDate", "checkListStatusId"));
            }
        }
        return ok(result("data", list));
    }

    private Reply moveInCheckList(Req request) {
        JsonObject checkList = checkList(request.query("tenantUnitId"));
        if (checkList == null) {
            throw new Refused(404, "No move-in checklist for this tenant unit.");
        }
        return ok(result("data", moveIn(checkList)));
    }

    /** The submitted checklist of a tenant unit, else its latest one. */
    private JsonObject checkList(String tenantUnitId) {
        JsonObject found = null;
        for (JsonObject checkList : objects(state.get("moveIns"))) {
            if (string(checkList, "tenantUnitId").equalsIgnoreCase(tenantUnitId)) {
                if (CHECKLIST_SUBMITTED.equals(string(checkList, "checkListStatusId"))) {
                    return checkList;
                }
                found = checkList;
            }
        }
        return found;
    }

    private JsonObject moveIn(JsonObject checkList) {
        JsonObject moveIn = out(checkList).getAsJsonObject();
        moveIn.remove("moveInCheckListId");
        moveIn.remove("checkListStatusId");
        return moveIn;
    }

    private Reply approveCheckList(Req request) {
        JsonObject sent = request.json();
        JsonObject checkList = find(state.get("moveIns"), "moveInId", string(sent, "moveInId"));
        if (checkList == null) {
            checkList = checkList(string(sent, "tenantUnitId"));
        }
        if (checkList == null) {
            throw new Refused(404, "Move-in checklist not found.");
        }
        if (!CHECKLIST_SUBMITTED.equals(string(checkList, "checkListStatusId"))) {
            throw new Refused(400, "This checklist is already approved.");
        }
        for (JsonObject room : objects(sent.get("roomTypes"))) {
            for (JsonObject attribute : objects(room.get("attributes"))) {
                JsonObject stored = checkListAttribute(checkList, attribute);
                if (stored == null) {
                    continue;
                }
                if (attribute.has("approvalComments")) {
                    stored.add("approvalComments", attribute.get("approvalComments").deepCopy());
                }
                JsonElement data = attribute.get("workOrderData");
                if (data != null && data.isJsonObject()) {
                    stored.add("workOrderData", workOrderFromMoveIn(request.user, checkList, stored, data.getAsJsonObject()));
                }
            }
        }
        checkList.addProperty("checkListStatusId", CHECKLIST_APPROVED);
        checkList.addProperty("_approvedBy", string(request.user, "userId"));
        checkList.addProperty("_approvedDate", now());
        JsonObject reply = result(true, "Move-in checklist approved.");
        reply.add("data", moveIn(checkList));
        return ok(reply);
    }

    private JsonObject checkListAttribute(JsonObject checkList, JsonObject sent) {
        for (JsonObject room : objects(checkList.get("roomTypes"))) {
            for (JsonObject attribute : objects(room.get("attributes"))) {
                boolean sameDetail = !string(sent, "moveInCheckListDetailId").isEmpty()
                        && string(sent, "moveInCheckListDetailId").equals(string(attribute, "moveInCheckListDetailId"));
                boolean sameAttribute = string(sent, "roomTypeId").equals(string(attribute, "roomTypeId"))
                        && string(sent, "attributeId").equals(string(attribute, "attributeId"));
                if (sameDetail || sameAttribute) {
                    return attribute;
                }
            }
        }
        return null;
    }

    private JsonObject workOrderFromMoveIn(JsonObject user, JsonObject checkList, JsonObject attribute, JsonObject data) {
        JsonObject body = pick(data, "workOrderCategoryId", "description", "workAssignedTo", "createdDate");
        body.addProperty("dBAId", string(checkList, "dbaId"));
        JsonObject dba = dba(string(checkList, "dbaId"));
        JsonObject unit = dba == null ? null : find(dba.get("unitsInfo"), "tenantUnitId", string(checkList, "tenantUnitId"));
        if (unit != null) {
            body.addProperty("unitId", string(unit, "unitId"));
            JsonObject tenant = primaryTenant(unit);
            if (tenant != null) {
                body.addProperty("applicantId", string(tenant, "applicantId"));
            }
        }
        body.addProperty("unitNumber", string(checkList, "unitNumber"));
        body.addProperty("tenantUnitId", string(checkList, "tenantUnitId"));
        body.addProperty("tenantName", string(checkList, "tenantName"));
        if (string(body, "description").isEmpty()) {
            body.addProperty("description", string(attribute, "description") + " (move-in " + string(checkList, "unitNumber") + ")");
        }
        JsonObject workOrder = newWorkOrder(user, body, 6, "Move-In");
        JsonObject stored = data.deepCopy();
        stored.addProperty("workOrderId", Integer.parseInt(string(workOrder, "workOrderId")));
        stored.addProperty("moveInCheckListDetailId", string(attribute, "moveInCheckListDetailId"));
        return stored;
    }

    // ---------------------------------------------------------------------------------------------
    // Purchase orders

    private Reply purchaseOrders(Req request) {
        JsonArray list = new JsonArray();
        for (JsonObject order : objects(state.get("purchaseOrders"))) {
            if (integer(order, "PurchaseOrderStatusId") == PO_PENDING_APPROVAL && onUserDba(request.user, string(order, "dbaId"))) {
                list.add(out(order));
            }
        }
        return ok(result("data", list));
    }

    private Reply purchaseOrderDetails(Req request) {
        return ok(result("data", out(purchaseOrder(request.query("purchaseOrderId")))));
    }

    private JsonObject purchaseOrder(String id) {
        JsonObject order = find(state.get("purchaseOrders"), "purchaseOrderId", id);
        if (order == null) {
            throw new Refused(404, "Purchase order not found.");
        }
        return order;
    }

    private Reply updatePurchaseOrderStatus(Req request) {
        JsonObject sent = request.json();
        JsonObject order = purchaseOrder(string(sent, "PurchaseOrderId"));
        int from = integer(order, "PurchaseOrderStatusId");
        int to = integer(sent, "StatusId");
        if (to < 3 || to > 5) {
            throw new Refused(400, "Unknown purchase order status.");
        }
        if (integer(sent, "oldStatusId") != from) {
            throw new Refused(400, "The purchase order has changed since it was loaded.");
        }
        if (string(sent, "Comments").trim().isEmpty()) {
            throw new Refused(400, "A comment is required.");
        }
        JsonObject history = new JsonObject();
        history.addProperty("purchaseOrderId", string(order, "purchaseOrderId"));
        history.addProperty("statusChangedDate", now());
        history.addProperty("statusChangedBy", string(request.user, "name"));
        history.addProperty("comments", string(sent, "Comments"));
        history.addProperty("oldStatus", PO_STATUS[from]);
        history.addProperty("status", PO_STATUS[to]);
        array(order, "purchaseOrderStatusHistory").add(history);
        order.addProperty("PurchaseOrderStatusId", to);
        return ok(result(true, null));
    }

    // ---------------------------------------------------------------------------------------------
    // Delinquency

    private Reply delinquencyTotals(Req request) {
        JsonArray list = new JsonArray();
        for (JsonObject dba : userDbaList(request.user)) {
            double total = 0;
            for (JsonObject row : objects(state.get("delinquencies"))) {
                if (string(row, "dbaId").equalsIgnoreCase(string(dba, "dBAId"))) {
                    total += Double.parseDouble(string(row, "finalBalance"));
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("dbaId", string(dba, "dBAId"));
            entry.addProperty("bdaName", string(dba, "dBAName"));
            entry.addProperty("amount", String.format(Locale.US, "%.2f", total));
            list.add(entry);
        }
        return ok(result("dataByUserId", list));
    }

    private Reply delinquencyDetails(Req request) {
        JsonArray list = new JsonArray();
        for (JsonObject row : objects(state.get("delinquencies"))) {
            if (string(row, "dbaId").equalsIgnoreCase(request.query("dbaid"))) {
                JsonObject detail = out(row).getAsJsonObject();
                detail.remove("dbaId");
                list.add(detail);
            }
        }
        return ok(result("data", list));
    }

    private Reply updateDelinquencyNotes(Req request) {
        JsonObject sent = request.json();
        for (JsonObject row : objects(state.get("delinquencies"))) {
            if (string(row, "tenantUnitId").equalsIgnoreCase(string(sent, "tenantUnitId"))
                    && string(row, "accountingPeriodId").equalsIgnoreCase(string(sent, "accountingPeriodId"))) {
                row.addProperty("balanceReason", string(sent, "balanceReason"));
                return ok(result(true, null));
            }
        }
        throw new Refused(404, "Delinquency not found.");
    }

    // ---------------------------------------------------------------------------------------------
    // Work orders

    private Reply workOrders(Req request, Predicate<JsonObject> bucket) {
        JsonArray list = new JsonArray();
        for (JsonObject workOrder : objects(state.get("workOrders"))) {
            if (onUserDba(request.user, string(workOrder, "dBAId")) && bucket.test(workOrder)) {
                list.add(out(workOrder));
            }
        }
        return ok(result("data", list));
    }

    private Reply applicants(Req request) {
        JsonObject dba = dba(request.params.get(1));
        JsonObject unit = dba == null ? null : find(dba.get("unitsInfo"), "unitId", request.params.get(0));
        if (unit == null) {
            throw new Refused(404, "Unit not found.");
        }
        JsonArray list = new JsonArray();
        for (JsonObject tenant : objects(unit.get("tenants"))) {
            JsonObject applicant = pick(tenant, "phoneorEmail", "petInformation", "applicantName", "applicantId", "isPrimary");
            applicant.addProperty("tenantUnitId", string(unit, "tenantUnitId"));
            list.add(applicant);
        }
        return ok(list);
    }

    private Reply createWorkOrder(Req request) {
        JsonObject body = request.json();
        int sourceId = integer(body, "workOrderSourceId") == 0 ? 7 : integer(body, "workOrderSourceId");
        JsonObject workOrder = newWorkOrder(request.user, body, sourceId, "Mobile App");
        return ok(result(true, "Work order " + string(workOrder, "workOrderNumber") + " created."));
    }

    /** Stores a new work order (1, or 5 with an assignee) made from a posted or server-built body. */
    private JsonObject newWorkOrder(JsonObject user, JsonObject body, int sourceId, String source) {
        JsonObject dba = dba(string(body, "dBAId"));
        if (dba == null) {
            throw new Refused(400, "Choose a property.");
        }
        if (string(body, "description").trim().isEmpty()) {
            throw new Refused(400, "Enter a description.");
        }
        String assignee = string(body, "workAssignedTo");
        JsonObject employee = assignee.isEmpty() ? null : find(state.get("employees"), "employeeId", assignee);
        if (!assignee.isEmpty() && employee == null) {
            throw new Refused(400, "Unknown assignee.");
        }
        JsonObject workOrder = new JsonObject();
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (!APP_ONLY.contains(field.getKey()) && !SERVER_OWNED.contains(field.getKey())) {
                workOrder.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        String id = String.valueOf(nextId(objects(state.get("workOrders")), "workOrderId", 1001));
        workOrder.addProperty("id", id);
        workOrder.addProperty("workOrderId", id);
        workOrder.addProperty("workOrderNumber", "WO-" + id);
        workOrder.addProperty("dBAName", string(dba, "dBAName"));
        JsonObject unit = find(dba.get("unitsInfo"), "unitId", string(body, "unitId"));
        if (unit != null) {
            fillIfEmpty(workOrder, "unitNumber", string(unit, "unitNumber"));
            fillIfEmpty(workOrder, "tenantUnitId", string(unit, "tenantUnitId"));
            JsonObject tenant = find(unit.get("tenants"), "applicantId", string(body, "applicantId"));
            if (tenant != null) {
                fillIfEmpty(workOrder, "tenantName", string(tenant, "applicantName"));
                fillIfEmpty(workOrder, "phoneOrEmail", string(tenant, "phoneorEmail"));
                fillIfEmpty(workOrder, "petInformation", string(tenant, "petInformation"));
            }
        }
        String now = now();
        fillIfEmpty(workOrder, "createdBy", string(user, "name"));
        fillIfEmpty(workOrder, "takenBy", string(user, "name"));
        fillIfEmpty(workOrder, "requestedBy", string(user, "name"));
        fillIfEmpty(workOrder, "requestedDate", now);
        fillIfEmpty(workOrder, "createdDate", now);
        workOrder.addProperty("workOrderSourceId", sourceId);
        fillIfEmpty(workOrder, "workOrderSource", source);
        workOrder.addProperty("workOrderStatusId", 0);
        workOrder.add("attachments", new JsonArray());
        workOrder.add("workOrderItems", new JsonArray());
        workOrder.add("workOrderActivity", new JsonArray());
        array(state, "workOrders").add(workOrder);
        applyAttachments(workOrder, body, user);
        applyItems(workOrder, body, user);
        setStatus(workOrder, user, PENDING, "Created");
        if (employee != null) {
            workOrder.addProperty("assignedTo", string(employee, "employeeName"));
            setStatus(workOrder, user, ASSIGNED, "Assigned to " + string(employee, "employeeName"));
        }
        return workOrder;
    }

    private Reply assignWorkOrder(Req request) {
        JsonObject sent = request.json();
        JsonObject workOrder = workOrder(string(sent, "workOrderId"));
        String assignee = string(sent, "workAssignedTo");
        if (assignee.isEmpty()) {
            throw new Refused(400, "Choose an assignee.");
        }
        JsonObject employee = find(state.get("employees"), "employeeId", assignee);
        if (employee == null) {
            throw new Refused(400, "Unknown assignee.");
        }
        if (status(workOrder) != PENDING && status(workOrder) != ASSIGNED) {
            throw new Refused(400, "Only a pending or assigned work order can be assigned.");
        }
        workOrder.addProperty("workAssignedTo", assignee);
        workOrder.addProperty("assignedTo", string(employee, "employeeName"));
        setStatus(workOrder, request.user, ASSIGNED, string(sent, "notes"));
        return ok(result(true, "Work order assigned to " + string(employee, "employeeName") + "."));
    }

    private Reply moveToInProgress(Req request) {
        JsonObject sent = request.json();
        JsonObject workOrder = workOrder(string(sent, "workOrderId"));
        if (status(workOrder) == IN_PROGRESS) {
            return ok(result(true, "The work order is already in progress."));
        }
        if (status(workOrder) != ASSIGNED) {
            throw new Refused(400, "Only an assigned work order can be started.");
        }
        workOrder.addProperty("workStartedDate", string(sent, "workStartedDate").isEmpty() ? now() : string(sent, "workStartedDate"));
        workOrder.addProperty("workStartedTime", string(sent, "workStartedTime").isEmpty() ? now() : string(sent, "workStartedTime"));
        setStatus(workOrder, request.user, IN_PROGRESS, null);
        return ok(result(true, "Work order started."));
    }

    private Reply technicianComplete(Req request) {
        JsonObject sent = request.json();
        JsonObject workOrder = workOrder(string(sent, "workOrderId"));
        if (status(workOrder) != IN_PROGRESS) {
            throw new Refused(400, "Only a work order in progress can be completed.");
        }
        applyEdits(workOrder, sent, request.user);
        fillIfEmpty(workOrder, "workPerformedBy", string(request.user, "name"));
        fillIfEmpty(workOrder, "workFinishedDate", now());
        fillIfEmpty(workOrder, "workFinishedTime", now());
        setStatus(workOrder, request.user, COMPLETED, string(workOrder, "describeWorkPerformed"));
        return ok(result(true, "Work order completed."));
    }

    private Reply updateWorkOrder(Req request) {
        JsonObject sent = request.json();
        JsonObject workOrder = workOrder(string(sent, "workOrderId"));
        if (status(workOrder) == CLOSED || status(workOrder) == CANCELLED) {
            throw new Refused(400, "A closed work order cannot be changed.");
        }
        applyEdits(workOrder, sent, request.user);
        touch(workOrder, request.user);
        return ok(result(true, "Work order updated."));
    }

    private Reply completeWorkOrder(Req request) {
        JsonObject sent = request.json();
        JsonObject workOrder = workOrder(string(sent, "workOrderId"));
        if (status(workOrder) == CLOSED || status(workOrder) == CANCELLED) {
            throw new Refused(400, "This work order is already closed.");
        }
        applyEdits(workOrder, sent, request.user);
        workOrder.addProperty("closedDate", now());
        workOrder.addProperty("closedBy", string(request.user, "name"));
        setStatus(workOrder, request.user, CLOSED, "Closed");
        return ok(result(true, "Work order closed."));
    }

    private JsonObject workOrder(String id) {
        JsonElement workOrders = state.get("workOrders");
        JsonObject workOrder = find(workOrders, "workOrderId", id);
        if (workOrder == null) {
            workOrder = find(workOrders, "id", id);
        }
        if (workOrder == null) {
            throw new Refused(404, "Work order not found.");
        }
        return workOrder;
    }

    private void applyEdits(JsonObject workOrder, JsonObject sent, JsonObject user) {
        for (String field : EDITABLE) {
            JsonElement value = sent.get(field);
            if (value != null && !value.isJsonNull()) {
                workOrder.add(field, value.deepCopy());
            }
        }
        applyItems(workOrder, sent, user);
        applyAttachments(workOrder, sent, user);
    }

    /** isDelete removes a stored item, a known workOrderItemId edits one, anything else is added. */
    private void applyItems(JsonObject workOrder, JsonObject sent, JsonObject user) {
        JsonArray items = array(workOrder, "workOrderItems");
        for (JsonObject posted : objects(sent.get("workOrderItems"))) {
            String itemId = string(posted, "workOrderItemId");
            if (isTrue(posted, "isDelete")) {
                remove(items, "workOrderItemId", itemId);
                continue;
            }
            JsonObject item = isTrue(posted, "isNew") || itemId.isEmpty() ? null : find(items, "workOrderItemId", itemId);
            if (item == null) {
                item = new JsonObject();
                item.addProperty("workOrderItemId", String.valueOf(nextId(allOf("workOrderItems"), "workOrderItemId", 1)));
                items.add(item);
            }
            for (String field : new String[] {"itemId", "description", "debitChartOfAccountId", "price", "quantity"}) {
                if (posted.has(field)) {
                    item.add(field, posted.get(field).deepCopy());
                }
            }
            if (string(item, "description").isEmpty()) {
                JsonObject catalogueItem = catalogueItem(string(item, "itemId"));
                if (catalogueItem != null) {
                    item.addProperty("description", string(catalogueItem, "description"));
                }
            }
            double total = decimal(item, "price") * integer(item, "quantity");
            item.addProperty("totalPrice", Math.round(total * 100) / 100.0);
            item.addProperty("workOrderId", string(workOrder, "workOrderId"));
            item.addProperty("lastUpdatedBy", string(user, "name"));
            item.addProperty("lastUpdatedDate", now());
        }
    }

    /** isDelete removes an attachment; a new uploaded URL is added once. */
    private void applyAttachments(JsonObject workOrder, JsonObject sent, JsonObject user) {
        JsonArray attachments = array(workOrder, "attachments");
        for (JsonObject posted : objects(sent.get("attachments"))) {
            String url = string(posted, "uploadedAttachment");
            if (isTrue(posted, "isDelete")) {
                if (integer(posted, "workOrderAttachmentId") != 0) {
                    remove(attachments, "workOrderAttachmentId", string(posted, "workOrderAttachmentId"));
                }
                remove(attachments, "uploadedAttachment", url);
                continue;
            }
            if (url.isEmpty() || find(attachments, "uploadedAttachment", url) != null) {
                continue;
            }
            JsonObject attachment = new JsonObject();
            attachment.addProperty("workOrderAttachmentId", nextId(allOf("attachments"), "workOrderAttachmentId", 1));
            attachment.addProperty("workOrderId", Integer.parseInt(string(workOrder, "workOrderId")));
            attachment.addProperty("workOrderAttachmentTypeId", integer(posted, "workOrderAttachmentTypeId"));
            attachment.addProperty("workOrderAttachmentStatusId", integer(posted, "workOrderAttachmentStatusId"));
            attachment.addProperty("uploadedDate", string(posted, "uploadedDate").isEmpty() ? now() : string(posted, "uploadedDate"));
            attachment.addProperty("uploadedBy", string(posted, "uploadedBy").isEmpty() ? string(user, "name") : string(posted, "uploadedBy"));
            attachment.addProperty("uploadedAttachment", url);
            attachments.add(attachment);
        }
    }

    private void setStatus(JsonObject workOrder, JsonObject user, int to, String comments) {
        int from = status(workOrder);
        workOrder.addProperty("workOrderStatusId", to);
        touch(workOrder, user);
        JsonObject row = new JsonObject();
        row.addProperty("workOrderActivityId", nextId(allOf("workOrderActivity"), "workOrderActivityId", 1));
        row.addProperty("workOrderId", Integer.parseInt(string(workOrder, "workOrderId")));
        row.addProperty("statusChangedBy", integer(user, "userId"));
        row.addProperty("statusChangedByName", string(user, "name"));
        row.addProperty("workOrderStatusId", to);
        if (comments != null && !comments.isEmpty()) {
            row.addProperty("comments", comments);
        }
        row.addProperty("statusChangedDate", now());
        row.addProperty("oldStatusId", from);
        if (from != 0) {
            row.addProperty("oldStatus", WORK_ORDER_STATUS[from]);
        }
        row.addProperty("currentStatus", WORK_ORDER_STATUS[to]);
        array(workOrder, "workOrderActivity").add(row);
    }

    private void touch(JsonObject workOrder, JsonObject user) {
        workOrder.addProperty("lastUpdatedDate", now());
        workOrder.addProperty("lastUpdatedBy", string(user, "name"));
    }

    private static int status(JsonObject workOrder) {
        return integer(workOrder, "workOrderStatusId");
    }

    private static boolean assignedTo(JsonObject workOrder, JsonObject user) {
        return !string(user, "employeeId").isEmpty() && string(user, "employeeId").equals(string(workOrder, "workAssignedTo"));
    }

    /** The elements of one list field across every work order. */
    private List<JsonObject> allOf(String field) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject workOrder : objects(state.get("workOrders"))) {
            all.addAll(objects(workOrder.get(field)));
        }
        return all;
    }

    private JsonObject catalogueItem(String itemId) {
        for (JsonObject category : objects(state.get("itemCategories"))) {
            JsonObject item = find(category.get("items"), "itemId", itemId);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Shared look-ups

    private JsonObject dba(String id) {
        return find(state.get("dbas"), "dBAId", id);
    }

    private List<JsonObject> userDbaList(JsonObject user) {
        List<JsonObject> dbas = new ArrayList<>();
        for (JsonElement id : user.getAsJsonArray("dbaIds")) {
            JsonObject dba = dba(id.getAsString());
            if (dba != null) {
                dbas.add(dba);
            }
        }
        return dbas;
    }

    private static boolean onUserDba(JsonObject user, String dbaId) {
        return contains(user.get("dbaIds"), dbaId);
    }

    private static JsonObject primaryTenant(JsonObject unit) {
        List<JsonObject> tenants = objects(unit.get("tenants"));
        for (JsonObject tenant : tenants) {
            if (isTrue(tenant, "isPrimary")) {
                return tenant;
            }
        }
        return tenants.isEmpty() ? null : tenants.get(0);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP: API

    private void serveApi(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                Req request = new Req(exchange);
                synchronized (state) {
                    reply = dispatch(request);
                }
            } catch (Refused refused) {
                reply = new Reply(refused.status, result(false, refused.getMessage()));
            } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
                reply = new Reply(400, result(false, "The request is invalid."));
            } catch (RuntimeException e) {
                reply = new Reply(500, result(false, e.toString()));
            }
            byte[] body = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private Reply dispatch(Req request) {
        String[] segments = request.path.split("/");
        for (Route route : routes) {
            if (!route.method.equals(request.method) || route.segments.length != segments.length) {
                continue;
            }
            List<String> params = new ArrayList<>();
            boolean match = true;
            for (int k = 0; k < segments.length && match; k++) {
                if (route.segments[k].equals("{}")) {
                    params.add(segments[k]);
                } else {
                    match = route.segments[k].equalsIgnoreCase(segments[k]);
                }
            }
            if (!match) {
                continue;
            }
            if (route.auth) {
                request.user = authenticate(request.headers);
                if (request.user == null) {
                    JsonObject denied = new JsonObject();
                    denied.addProperty("message", "Authorization has been denied for this request.");
                    return new Reply(401, denied);
                }
            }
            request.params = params;
            return route.handler.handle(request);
        }
        throw new Refused(404, "No such call: " + request.method + " " + request.path);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP: S3, path style /<bucket>/<key>; signatures are not checked.

    private void serveS3(HttpExchange exchange) throws IOException {
        try {
            // The bucket is not checked, because the whole path is used as the key. A PUT to any
            // bucket is therefore accepted, whereas S3 answers NoSuchBucket for a bucket that does
            // not exist.
            String key = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Headers headers = exchange.getRequestHeaders();
            if ("PUT".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                String encoding = headers.getFirst("Content-Encoding");
                if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(headers.getFirst("x-amz-content-sha256"))
                        || (encoding != null && encoding.contains("aws-chunked"))) {
                    body = unchunk(body);
                }
                String type = headers.getFirst("Content-Type");
                S3Object object = new S3Object(body, type == null ? "application/octet-stream" : type);
                objects.put(key, object);
                exchange.getResponseHeaders().set("ETag", object.etag);
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                S3Object object = objects.get(key);
                if (object == null) {
                    byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                            + "<Message>The specified key does not exist.</Message></Error>").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/xml");
                    exchange.sendResponseHeaders(404, error.length);
                    exchange.getResponseBody().write(error);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", object.contentType);
                    exchange.getResponseHeaders().set("ETag", object.etag);
                    exchange.sendResponseHeaders(200, object.data.length == 0 ? -1 : object.data.length);
                    exchange.getResponseBody().write(object.data);
                }
            } else {
                // Only PUT and GET are served. HEAD, DELETE and every other method get 405 here,
                // whereas S3 answers them.
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** Strips aws-chunked framing: "<hex size>;chunk-signature=...\r\n<data>\r\n" up to the size-0 chunk. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            pos = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(in, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    /** Each object named in the seed (a URL starting with the S3 placeholder) gets small real content. */
    private void seedObjects(String seed) {
        Matcher matcher = Pattern.compile(Pattern.quote(S3_PLACEHOLDER) + "([^\"\\s]+)").matcher(seed);
        while (matcher.find()) {
            String key = matcher.group(1);
            objects.put(key, key.endsWith(".png") ? new S3Object(png(key.hashCode() & 0xFFFFFF), "image/png")
                    : new S3Object(mp4(), "video/mp4"));
        }
    }

    /** A 16x16 PNG of one colour. */
    private static byte[] png(int rgb) {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            pixels.write(0);
            for (int x = 0; x < 16; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            pixels.writeTo(deflater);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        pngChunk(png, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        pngChunk(png, "IDAT", compressed.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, data.length);
        png.write(typeBytes, 0, 4);
        png.write(data, 0, data.length);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /** An mp4 holding only its ftyp box. */
    private static byte[] mp4() {
        return new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
    }

    // ---------------------------------------------------------------------------------------------
    // JSON and date helpers

    private static JsonObject result(boolean successful, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("successful", successful);
        if (message != null) {
            result.addProperty("message", message);
        }
        return result;
    }

    private static JsonObject result(String key, JsonElement data) {
        JsonObject result = result(true, null);
        result.add(key, data);
        return result;
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject result = new JsonObject();
        result.addProperty("error", error);
        result.addProperty("error_description", description);
        return result;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    /** A deep copy without the server's own "_" keys. */
    private static JsonElement out(JsonElement element) {
        if (element == null) {
            return null;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                copy.add(out(child));
            }
            return copy;
        }
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                if (!field.getKey().startsWith("_")) {
                    copy.add(field.getKey(), out(field.getValue()));
                }
            }
            return copy;
        }
        return element.deepCopy();
    }

    private static JsonObject pick(JsonObject source, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            JsonElement value = source.get(key);
            if (value != null && !value.isJsonNull()) {
                copy.add(key, value.deepCopy());
            }
        }
        return copy;
    }

    private static void fillIfEmpty(JsonObject object, String key, String value) {
        if (string(object, key).isEmpty() && value != null && !value.isEmpty()) {
            object.addProperty(key, value);
        }
    }

    /** The string value of a field, "" when absent or null. */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static int integer(JsonObject object, String key) {
        try {
            return string(object, key).isEmpty() ? 0 : object.get(key).getAsInt();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double decimal(JsonObject object, String key) {
        try {
            return string(object, key).isEmpty() ? 0 : object.get(key).getAsDouble();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isTrue(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /** The array under key, created when absent. */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonArray()) {
            JsonArray array = new JsonArray();
            object.add(key, array);
            return array;
        }
        return value.getAsJsonArray();
    }

    private static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : array.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    list.add(element.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** The first object whose field equals value, ignoring case; null when value is null or empty. */
    private static JsonObject find(JsonElement array, String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonObject object : objects(array)) {
            if (string(object, key).equalsIgnoreCase(value)) {
                return object;
            }
        }
        return null;
    }

    private static void remove(JsonArray array, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
            JsonElement element = it.next();
            if (element.isJsonObject() && string(element.getAsJsonObject(), key).equalsIgnoreCase(value)) {
                it.remove();
            }
        }
    }

    private static boolean contains(JsonElement array, String value) {
        if (array == null || !array.isJsonArray()) {
            return false;
        }
        for (JsonElement element : array.getAsJsonArray()) {
            if (element.isJsonPrimitive() && element.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static int nextId(List<JsonObject> objects, String key, int first) {
        int next = first;
        for (JsonObject object : objects) {
            next = Math.max(next, integer(object, key) + 1);
        }
        return next;
    }

    /** .NET ticks (100 ns since 0001-01-01T00:00Z) of an epoch-millisecond time. */
    private static long ticks(long epochMillis) {
        return epochMillis * 10000 + TICKS_AT_EPOCH;
    }

    private static String now() {
        return LocalDateTime.now().format(LOCAL_TIME);
    }

    private static String readSeed() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/stubs/server/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("stubs/server/seed.json is not on the class path");
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Types

    private interface Handler {
        Reply handle(Req request);
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean auth;
        final Handler handler;

        Route(String method, String[] segments, boolean auth, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final class Req {
        final String method;
        final String path;
        final Headers headers;
        final String body;
        final Map<String, String> query;
        JsonObject user;
        List<String> params;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            headers = exchange.getRequestHeaders();
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            query = decode(exchange.getRequestURI().getRawQuery());
        }

        String query(String name) {
            return query.get(name);
        }

        Map<String, String> form() {
            return decode(body);
        }

        JsonObject json() {
            if (body.trim().isEmpty()) {
                return new JsonObject();
            }
            return new JsonParser().parse(body).getAsJsonObject();
        }

        private static Map<String, String> decode(String encoded) {
            Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (encoded != null) {
                for (String pair : encoded.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            return map;
        }
    }

    private static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private static final class S3Object {
        final byte[] data;
        final String contentType;
        final String etag;

        S3Object(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
            this.etag = "\"" + md5(data) + "\"";
        }

        private static String md5(byte[] data) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
