/*
 * Each test builds a DeviceKeyAttestor from a different constructor argument and checks only the
 * behaviour that argument selects. The roles covered are Reed–Solomon correction, camera preview
 * failure, signer checks, a cached instance with a registered context, a menu callback, a dialog
 * lifecycle observer, a one-way binder call and profile-install diagnostics. Effects are read back
 * through the collaborators' fields, Robolectric shadows or captured log entries. The instance
 * test clears the static fields it depends on first, so it does not rely on test order.
 */
package app.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.camera.CameraSession;
import app.client.ServiceClient;
import app.client.ServiceProxy;
import app.common.RequestData;
import app.menu.MenuCallback;
import app.menu.MenuModel;
import app.menu.SubMenuModel;
import app.menuview.ToolbarMenuPresenter;
import app.reedsolomon.DecodeException;
import app.reedsolomon.GaloisField;
import app.tasks.TaskResult;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;
import com.talranex.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyAttestorRolesTest {

    /**
     * Builds a valid codeword of 20 data symbols followed by ec check symbols, which the zxing
     * encoder fills in place. Data symbol i is (i*37+11)&0xFF, so symbol 1 is 48 and symbol 7 is
     * 270&0xFF = 14.
     */
    static int[] codeword(int ec) {
        int[] c = new int[20 + ec];
        for (int i = 0; i < 20; i++) c[i] = (i * 37 + 11) & 0xFF;
        new ReedSolomonEncoder(GenericGF.QR_CODE_FIELD_256).encode(c, ec);
        return c;
    }

    @Test
    public void correctErrorsFixesUpToHalfTheEcSymbols() throws Exception {
        DeviceKeyAttestor rs = new DeviceKeyAttestor(GaloisField.DEFAULT_FIELD);
        int[] good = codeword(10);
        // An undamaged codeword must come back unchanged.
        int[] got = good.clone();
        rs.correctErrors(got, 10);
        assertArrayEquals(good, got);
        for (int errors : new int[] {1, 5}) {
            got = good.clone();
            // With 10 check symbols up to 5 symbol errors are correctable. The errors land at
            // positions 1, 6, 11, 16 and 21, and each XOR value is nonzero, so every hit really
            // changes a symbol.
            for (int i = 0; i < errors; i++) got[i * 5 + 1] ^= 0x5A + i;
            rs.correctErrors(got, 10);
            assertArrayEquals(good, got);
        }
        int[] bad = good.clone();
        // Eight errors, at positions 0, 3, and so on up to 21, exceed the five that 10 check
        // symbols can fix, so the decoder must throw rather than return data.
        for (int i = 0; i < 8; i++) bad[i * 3] ^= 0x33 + i;
        assertThrows(DecodeException.class, () -> rs.correctErrors(bad, 10));
    }

    @Test
    public void previewFailureReachesOnlyARunningSession() {
        CameraSession session = new CameraSession(new Handler(Looper.getMainLooper()));
        DeviceKeyAttestor camera = new DeviceKeyAttestor(session);
        // The session is not running yet, so nothing may be posted to its handler.
        camera.notifyPreviewFailed();
        assertFalse(session.handler.hasMessages(R.id.zxing_preview_failed));
        session.running = true;
        camera.notifyPreviewFailed();
        assertTrue(session.handler.hasMessages(R.id.zxing_preview_failed));
    }

    /**
     * Builds a package signed by one certificate, stored either in signingInfo through the
     * Robolectric shadow or in the legacy signatures array, so both lookup paths are covered.
     */
    static PackageInfo signedBy(byte[] cert, boolean history) {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.signed";
        Signature s = new Signature(cert);
        if (history) {
            p.signingInfo = new SigningInfo();
            shadowOf(p.signingInfo).setSignatures(new Signature[] {s});
        } else {
            p.signatures = new Signature[] {s};
        }
        return p;
    }

    @Test
    public void signatureCheckTrustsOnlyTrustedCertificates() {
        byte[] trusted = TrustedCertificates.placeholderBytes();
        byte[] other = {1, 2, 3};
        assertTrue(DeviceKeyAttestor.isGoogleSignedPackage(signedBy(trusted, true), false));
        assertTrue(DeviceKeyAttestor.isGoogleSignedPackage(signedBy(trusted, false), true));
        assertFalse(DeviceKeyAttestor.isGoogleSignedPackage(signedBy(other, true), false));
        assertFalse(DeviceKeyAttestor.isGoogleSignedPackage(signedBy(other, false), false));
        PackageInfo two = signedBy(trusted, false);
        // Two signatures are refused even when both are the trusted one, so the check accepts only
        // a single signer.
        two.signatures = new Signature[] {two.signatures[0], two.signatures[0]};
        assertFalse(DeviceKeyAttestor.isGoogleSignedPackage(two, false));
        // A null package is rejected rather than throwing.
        assertFalse(DeviceKeyAttestor.isGoogleSignedPackage(null, true));
    }

    @Test
    public void getInstanceRegistersContextOnce() {
        Context app = RuntimeEnvironment.getApplication();
        // Clears static state left by other tests so the first getInstance call really creates the
        // instance and registers the context.
        DeviceKeyAttestor.instance = null;
        CertificateRegistry.appContext = null;
        DeviceKeyAttestor first = DeviceKeyAttestor.getInstance(app);
        assertSame(first, DeviceKeyAttestor.getInstance(app));
        assertSame(app, CertificateRegistry.appContext);
        assertSame(app, first.holder);
        DeviceKeyAttestor.instance = null;
        // Simulates a registry that already holds another context. A new instance is still built,
        // but the registered context is kept and a warning is logged under the GoogleCertificates
        // tag.
        CertificateRegistry.appContext = new android.content.ContextWrapper(app);
        Context kept = CertificateRegistry.appContext;
        assertNotSame(first, DeviceKeyAttestor.getInstance(app));
        assertSame(kept, CertificateRegistry.appContext);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("GoogleCertificates").get(0).type);
    }

    @Test
    public void menuCallbackClosesRootAndAsksForDetach() {
        List<Object> seen = new ArrayList<>();
        MenuCallback outer = new MenuCallback() {
            public void forwardStateChange(MenuModel m, boolean all) { seen.add(m); seen.add(all); }
            public boolean isDetachable(MenuModel m) { seen.add(m); return true; }
        };
        MenuModel root = new MenuModel();
        SubMenuModel sub = new SubMenuModel(new SubMenuModel(root, "a"), "b");
        ToolbarMenuPresenter presenter = new ToolbarMenuPresenter(root, outer);
        DeviceKeyAttestor callback = new DeviceKeyAttestor(presenter);
        // The change reaches the outer callback with the original submenu and flag. The root,
        // found by walking the submenu chain, is closed without its all-menus flag being set.
        callback.forwardStateChange(sub, true);
        assertTrue(root.closed);
        assertFalse(root.allMenusClosed);
        assertEquals(List.of(sub, true), seen);
        seen.clear();
        // The root itself is never detachable and the outer callback is not consulted. A submenu
        // defers to the outer callback, and with no outer callback the answer is false.
        assertFalse(callback.isDetachable(root));
        assertTrue(seen.isEmpty());
        assertTrue(callback.isDetachable(sub));
        assertEquals(List.of(sub), seen);
        presenter.callback = null;
        assertFalse(callback.isDetachable(sub));
    }

    @Test
    public void dialogObserverThrowsOnlyForDialogFragment() {
        DialogFragment fragment = new DialogFragment();
        DeviceKeyAttestor observer = new DeviceKeyAttestor(fragment);
        // An owner whose lifecycle is null; only its being non-null matters here.
        LifecycleOwner owner = () -> null;
        // A non-null owner while the fragment shows a dialog is an illegal state. A null owner, or
        // a fragment that does not show a dialog, is ignored.
        assertThrows(IllegalStateException.class, () -> observer.onChanged(owner));
        observer.onChanged(null);
        fragment.showsDialog = false;
        observer.onChanged(owner);
    }

    @Test
    public void acceptTransactsOneWayAndCompletes() throws Exception {
        List<Object> seen = new ArrayList<>();
        // Records what the proxy sends: transaction code, flags, reply parcel and the request. The
        // request is read after the interface token and a presence int that is 1 when a request
        // follows.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("svc.IRemote");
                seen.add(code);
                seen.add(flags);
                seen.add(reply);
                seen.add(data.readInt() == 1 ? RequestData.CREATOR.createFromParcel(data).value : null);
                return true;
            }
        };
        ServiceClient client = new ServiceClient(new ServiceProxy(remote, "svc.IRemote"));
        TaskResult done = new TaskResult();
        new DeviceKeyAttestor(new RequestData("payload")).accept(client, done);
        // Code 1 is sent one-way with no reply parcel, and the task result is completed after
        // sending.
        assertEquals(java.util.Arrays.asList(1, IBinder.FLAG_ONEWAY, null, "payload"), seen);
        assertTrue(done.isComplete());
        seen.clear();
        // A null request is sent as a presence int of 0, so the remote side reads null.
        new DeviceKeyAttestor((Object) null).accept(client, new TaskResult());
        assertEquals(java.util.Arrays.asList(1, IBinder.FLAG_ONEWAY, null, null), seen);
    }

    @Test
    public void profileDiagnosticsLogAndSetResultCode() {
        ProfileInstallReceiver receiver = new ProfileInstallReceiver();
        // Gives the receiver a pending result so that result codes can be set on it and read back.
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0));
        DeviceKeyAttestor diagnostics = new DeviceKeyAttestor(receiver);
        // Code 1 maps to the install-success log entry. Code 7 maps to the IO-exception entry,
        // logged at error level with the exception attached.
        diagnostics.onResultReceived(1, null);
        assertEquals(1, receiver.getResultCode());
        Exception io = new java.io.IOException("x");
        diagnostics.onResultReceived(7, io);
        assertEquals(7, receiver.getResultCode());
        diagnostics.onCompressedProfile();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals("RESULT_INSTALL_SUCCESS", logs.get(0).msg);
        assertEquals("RESULT_IO_EXCEPTION", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertSame(io, logs.get(1).throwable);
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(2).msg);
    }
}
