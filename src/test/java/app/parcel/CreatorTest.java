/*
 * Round-trips safe-parcel values through real Parcels to check that each creator reads exactly
 * what was written. SafeParcelCreator picks its type by a mode number, and the tests cover every
 * mode both for reading and for array creation. They also cover a parcel whose header is not
 * recognised and fields the reader does not know.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreatorTest {

    /**
     * Writes the value, then a sentinel 42. Reading the 42 right after the creator proves the
     * creator consumed exactly the value's bytes, no more and no fewer.
     */
    static Object roundTrip(Parcelable value, Parcelable.Creator creator) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        p.writeInt(42);
        p.setDataPosition(0);
        Object read = creator.createFromParcel(p);
        assertEquals(42, p.readInt());
        p.recycle();
        return read;
    }

    @Test
    public void createFromParcelReadsEachMode() {
        SafeParcelConfigWrapper f = (SafeParcelConfigWrapper) roundTrip(new SafeParcelConfigWrapper(new SafeParcelConfig(1, 2, 3, false), true), SafeParcelCreator.WRAPPER_CREATOR);
        assertTrue(f.flag);
        assertEquals(3, f.config.c);
        SafeParcelConfig g = (SafeParcelConfig) roundTrip(new SafeParcelConfig(4, 5, 6, false), SafeParcelConfig.CREATOR);
        assertEquals("4 5 6 false", g.a + " " + g.b + " " + g.c + " " + g.d);
        Scope s = (Scope) roundTrip(new Scope(1, "openid"), Scope.CREATOR);
        assertEquals("openid", s.getScopeUri());
        PendingIntent pi = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 3, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        Status st = (Status) roundTrip(new Status(8, "busy", pi, new ConnectionResult(16)), Status.CREATOR);
        assertEquals(pi, st.pendingIntent);
        assertEquals("8 busy 16", st.statusCode + " " + st.statusMessage + " " + st.connectionResult.statusCode);
        Class<?>[] types = {SafeParcelConfigWrapper[].class, SafeParcelConfig[].class, Scope[].class, Status[].class};
        // Modes 0 to 3 must create arrays of wrapper, config, Scope and Status respectively.
        for (int mode = 0; mode < 4; mode++) {
            assertEquals(types[mode], new SafeParcelCreator(mode).newArray(2).getClass());
        }
    }

    @Test
    public void missingMagicLeavesTheParcelAtTheValue() {
        Parcel p = Parcel.obtain();
        p.writeInt(11);
        p.writeInt(77);
        p.writeInt(99);
        // Position 4 is where 77 starts. When no valid header is found, the creator returns the
        // shared default and leaves the position there, so 77 is read next.
        p.setDataPosition(4);
        assertSame(SafeParcelConfigWrapper.DEFAULT, SafeParcelCreator.WRAPPER_CREATOR.createFromParcel(p));
        assertEquals(77, p.readInt());
        p.recycle();
    }

    @Test
    public void unknownFieldsAreSkipped() {
        Parcel p = Parcel.obtain();
        int start = SafeParcelWriter.beginObject(p);
        SafeParcelWriter.writeString(p, 9, "future");
        SafeParcelWriter.writeInt(p, 2, 7);
        // Fields 9 and 70 are unknown and skipped by their size. Only field 2 sets b; the other
        // fields keep their defaults, and d defaults to true.
        SafeParcelWriter.writeInt(p, 70, 1);
        SafeParcelWriter.end(p, start);
        p.setDataPosition(0);
        SafeParcelConfig g = (SafeParcelConfig) SafeParcelConfig.CREATOR.createFromParcel(p);
        assertEquals("0 7 0 true", g.a + " " + g.b + " " + g.c + " " + g.d);
        p.recycle();
    }
}
