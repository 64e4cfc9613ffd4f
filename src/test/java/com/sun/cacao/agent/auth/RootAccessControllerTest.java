/*
 * Calls RootAccessController.checkMBeanPermission directly with principals named root and nobody
 * and this test's class loader. One case uses java.lang.Object, which has no rootacl file. The
 * other uses this test class, whose rootacl file decides each action and member. The project's
 * native library is loaded first.
 */
package com.sun.cacao.agent.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Access decisions: root or not, with and without a class's rootacl file.
 */
public class RootAccessControllerTest {

    private static final UserPrincipal ROOT = new UserPrincipal("root");
    private static final UserPrincipal NOBODY = new UserPrincipal("nobody");
    private final RootAccessController controller = new RootAccessController();
    private final ClassLoader loader = getClass().getClassLoader();

    @BeforeClass
    public static void loadNativeLibrary() {
        // Found under cacao.build.dir, with target as the default, and loaded once before any
        // check runs.
        System.load(new File(System.getProperty("cacao.build.dir", "target"),
                             "lib/libcacao_cacao.so").getAbsolutePath());
    }

    private boolean check(UserPrincipal who, String cls, String member,
                          AccessControlActionEnum action) {
        return controller.checkMBeanPermission(who, loader, cls, member, null, action);
    }

    @Test
    public void withoutRootaclRootMayDoAllOthersOnlyRead() {
        String cls = "java.lang.Object";
        assertTrue(check(ROOT, cls, "x", AccessControlActionEnum.INVOKE));
        assertTrue(check(NOBODY, cls, "x", AccessControlActionEnum.GET_ATTRIBUTE));
        assertFalse(check(NOBODY, cls, "x", AccessControlActionEnum.INVOKE));
    }

    @Test
    public void rootaclDecidesPerActionAndMember() {
        String cls = getClass().getName();
        assertTrue(check(NOBODY, cls, "X", AccessControlActionEnum.GET_ATTRIBUTE));
        assertTrue(check(ROOT, cls, "stop", AccessControlActionEnum.INVOKE));
        // A false result and a SecurityException are different outcomes: here root gets false,
        // while the refused cases below throw.
        assertFalse(check(ROOT, cls, null, AccessControlActionEnum.UNREGISTER_MBEAN));
        refused(NOBODY, cls, "stop", AccessControlActionEnum.INVOKE);    // root only
        refused(ROOT, cls, "start", AccessControlActionEnum.INVOKE);     // none
        refused(ROOT, cls, "X", AccessControlActionEnum.SET_ATTRIBUTE);  // unknown value
    }

    /**
     * Passes only if the check throws SecurityException; a check that returns anything, even
     * false, fails the test.
     */
    private void refused(UserPrincipal who, String cls, String member,
                         AccessControlActionEnum action) {
        try {
            check(who, cls, member, action);
            fail(who.getName() + " allowed " + action + " " + member);
        } catch (SecurityException expected) {
        }
    }
}
