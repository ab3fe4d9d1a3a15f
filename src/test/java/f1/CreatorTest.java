package f1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import n1.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreatorTest {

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
        f_2 f = (f_2) roundTrip(new f_2(new g_2(1, 2, 3, false), true), r_2.b);
        assertTrue(f.b);
        assertEquals(3, f.a.c);
        g_2 g = (g_2) roundTrip(new g_2(4, 5, 6, false), g_2.CREATOR);
        assertEquals("4 5 6 false", g.a + " " + g.b + " " + g.c + " " + g.d);
        Scope s = (Scope) roundTrip(new Scope(1, "openid"), Scope.CREATOR);
        assertEquals("openid", s.getScopeUri());
        PendingIntent pi = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 3, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        Status st = (Status) roundTrip(new Status(8, "busy", pi, new e1.a_2(16)), Status.CREATOR);
        assertEquals(pi, st.pendingIntent);
        assertEquals("8 busy 16", st.statusCode + " " + st.statusMessage + " " + st.connectionResult.statusCode);
        Class<?>[] types = {f_2[].class, g_2[].class, Scope[].class, Status[].class};
        for (int mode = 0; mode < 4; mode++) {
            assertEquals(types[mode], new r_2(mode).newArray(2).getClass());
        }
    }

    @Test
    public void missingMagicLeavesTheParcelAtTheValue() {
        Parcel p = Parcel.obtain();
        p.writeInt(11);
        p.writeInt(77);
        p.writeInt(99);
        p.setDataPosition(4);
        assertSame(f_2.e, r_2.b.createFromParcel(p));
        assertEquals(77, p.readInt());
        p.recycle();
    }

    @Test
    public void unknownFieldsAreSkipped() {
        Parcel p = Parcel.obtain();
        int start = b_2.beginObject(p);
        b_2.writeString(p, 9, "future");
        b_2.writeInt(p, 2, 7);
        b_2.writeInt(p, 70, 1);
        b_2.end(p, start);
        p.setDataPosition(0);
        g_2 g = (g_2) g_2.CREATOR.createFromParcel(p);
        assertEquals("0 7 0 true", g.a + " " + g.b + " " + g.c + " " + g.d);
        p.recycle();
    }
}
