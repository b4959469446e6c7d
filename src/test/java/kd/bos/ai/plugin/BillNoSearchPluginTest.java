/*
 * Exercises BillNoSearchPlugin.doAICommand against an in-memory bill type demo_so holding three
 * bills, an app record that supplies its icon, two sessions for user 1 and one permission grant.
 * Each test builds a command through search and reads the ApiResult that the event receives.
 * Several hits come back as a list for the user to choose from. A single hit is also pushed as an
 * openMenu command through AICommandUtil, whose sent list records each target with its command.
 * setUp and tearDown rebuild and clear the shared stores, caches, sessions and grants, so the
 * tests do not depend on each other.
 */
package kd.bos.ai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ai.model.CommandModel;
import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UiNameModel;
import kd.bos.ai.util.AICommandUtil;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.TextProp;
import kd.bos.permission.api.PermissionServiceImpl;
import kd.bos.session.SessionQuery;

class BillNoSearchPluginTest {
    /**
     * Primary keys of the three saved bills in save order, so index 2 is PO-001; tearDown deletes
     * exactly these rows.
     */
    private final List<Object> stored = new java.util.ArrayList<>();

    @BeforeEach
    void setUp() {
        RequestContext.reset();
        BillEntityType bill = new BillEntityType("demo_so");
        bill.addProperty(new TextProp("billno"));
        bill.setAppId("demo");
        EntityMetadataCache.register(bill);
        for (String no : new String[] {"SO-001", "SO-002", "PO-001"}) {
            DynamicObject row = new DynamicObject(bill);
            row.set("billno", no);
            stored.add(MemoryStore.save(row).getPkValue());
        }
        MainEntityType app = new MainEntityType("bos_devportal_bizapp");
        app.addProperty(new TextProp("number"));
        app.addProperty(new TextProp("image"));
        DynamicObject demo = new DynamicObject(app);
        demo.set("number", "demo");
        demo.set("image", "icons/demo.png");
        MemoryStore.save(demo);
        // User 1 gets two sessions, s1 and s2, which are the targets of a single hit when no
        // session id or assistant token is given.
        SessionQuery.addUserSession("account", "1", "s1");
        SessionQuery.addUserSession("account", "1", "s2");
        // Only user 1 receives this grant, so any other user passes the permission check only
        // after addAdminUser.
        PermissionServiceImpl.grant(1L, "pc_devportal_main", "47150e89000000ac");
    }

    @AfterEach
    void tearDown() {
        stored.forEach(pk -> MemoryStore.delete("demo_so", pk));
        MemoryStore.query("bos_devportal_bizapp").forEach(row -> MemoryStore.delete("bos_devportal_bizapp", row.getPkValue()));
        // Removes the assistant token that one test puts in the sessionless cache, so searches in
        // later tests go back to the user's sessions.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, null).remove("ai_command", "aitoken_openid");
        SessionQuery.clear();
        AICommandUtil.clear();
        PermissionServiceImpl.clear();
        RequestContext.reset();
    }

    /**
     * Fills the parameter map from key/value pairs after formId, so a later formId pair replaces
     * demo_so. An odd number of arguments throws ArrayIndexOutOfBoundsException at keyValues[i +
     * 1].
     */
    private static ApiResult search(String... keyValues) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("formId", "demo_so");
        for (int i = 0; i < keyValues.length; i += 2) {
            parameter.put(keyValues[i], keyValues[i + 1]);
        }
        CommandModel command = new CommandModel();
        command.setParameter(parameter);
        AICommandEvent event = new AICommandEvent(new BillNoSearchPlugin(), command);
        new BillNoSearchPlugin().doAICommand(event);
        return event.getResult();
    }

    /**
     * Asserts success and returns the first app group of the UiNameModel inside the response; all
     * demo_so bills belong to app demo, so that group holds every hit.
     */
    private static UiNameModel.AppItem app(ApiResult result) {
        assertTrue(result.getSuccess());
        return ((UiNameModel)((ResponseModel)result.getData()).getModel()).getAppItems().get(0);
    }

    @Test
    void severalHitsListTheBillsToChooseFrom() {
        // User 2 has no grant of its own and passes the permission check only as an admin.
        RequestContext.get().setCurrUserId(2L);
        PermissionServiceImpl.addAdminUser(2L);
        // billNo SO matches SO-001 and SO-002 but not PO-001, which gives two hits.
        ApiResult result = search("billNo", "SO");
        UiNameModel.AppItem app = app(result);
        assertEquals("您要打开哪个单据？", ((UiNameModel)((ResponseModel)result.getData()).getModel()).getTitle());
        assertEquals("icons/demo.png", app.getLogo());
        assertEquals(Arrays.asList("SO-001", "SO-002"), Arrays.asList(app.getItems().get(0).getName(), app.getItems().get(1).getName()));
        // With more than one hit nothing is pushed to a client, and the user picks from the list
        // instead.
        assertTrue(AICommandUtil.getSent().isEmpty());
        // without its app record the bills are listed under the default icon
        MemoryStore.query("bos_devportal_bizapp").forEach(row -> MemoryStore.delete("bos_devportal_bizapp", row.getPkValue()));
        assertEquals("icons/pc/application/gongyingxietong_48_48.png", app(search("billNo", "SO")).getLogo());
    }

    @Test
    void oneHitIsOpenedInEverySessionOfTheUser() {
        // Searching by the key of the third saved bill gives exactly one hit, PO-001.
        ApiResult result = search("pkId", String.valueOf(stored.get(2)));
        assertEquals("PO-001", app(result).getItems().get(0).getName());
        List<Object[]> sent = AICommandUtil.getSent();
        // One send is expected per session of user 1, in the order setUp added them; item 1 of
        // each entry is the command that was sent.
        assertEquals(Arrays.asList("s1", "s2"), Arrays.asList(sent.get(0)[0], sent.get(1)[0]));
        CommandModel command = (CommandModel)sent.get(0)[1];
        assertEquals("openMenu", command.getType());
        assertEquals(String.valueOf(stored.get(2)), command.getPara().get("pkId"));
        assertEquals("demo_so", command.getPara().get("formId"));
    }

    @Test
    void oneHitGoesOnlyToTheAssistantTokenWhenThereIsOne() {
        // With an explicit kdSessionId the single hit goes only to that session, which makes kd-1
        // the first sent target.
        search("billNo", "PO", "kdSessionId", "kd-1");
        // Once a token is cached under ai_command/aitoken_openid, a search without kdSessionId
        // goes to the token instead of the sessions, so token-9 is the second target.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true))
                .put("ai_command", "aitoken_openid", "token-9");
        search("billNo", "PO");
        List<Object[]> sent = AICommandUtil.getSent();
        assertEquals(Arrays.asList("kd-1", "token-9"), Arrays.asList(sent.get(0)[0], sent.get(1)[0]));
    }

    @Test
    void failsWithoutPermissionWhenNothingMatchesAndForANonBillForm() {
        RequestContext.get().setCurrUserId(2L);
        // User 2 has neither a grant nor admin rights, so the search fails with the
        // unauthorised-access message even though SO would match.
        assertEquals("未经授权的访问。", search("billNo", "SO").getMessage());
        RequestContext.get().setCurrUserId(1L);
        // No bill matches XX, so the result fails with the not-found message.
        ApiResult none = search("billNo", "XX");
        assertFalse(none.getSuccess());
        assertEquals("未找到匹配的单据", none.getMessage());
        // A MainEntityType that is not a BillEntityType is refused as a non-bill form, even when
        // bills would match.
        EntityMetadataCache.register(new MainEntityType("demo_plain"));
        assertEquals("非单据类型的表单", search("formId", "demo_plain", "billNo", "SO").getMessage());
    }
}
