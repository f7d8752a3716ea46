// Stand-in for the ID3v2.4 tag of the library that the worker imports under this name: a thin
// facade over mp3agic's ID3v24Tag.
package sd;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2Frame;

public class g_2 extends ID3v24Tag implements b_2 {
    public int getL() {
        return 2;
    }

    /** The unsynchronisation flag. */
    public boolean getA() {
        return unsynchronisation;
    }

    @Override
    public int getG() {
        return getDataLength();
    }

    @Override
    public void setG(int dataLength) {
        invalidateDataLength();
    }

    @Override
    public ID3v2Frame b(String id, byte[] data) {
        return createFrame(id, data);
    }

    @Override
    public void a(ID3v2Frame frame, boolean replace) {
        addFrame(frame, replace);
    }

    @Override
    public void f(byte[] image) {
        setAlbumImage(image, "image/jpeg");
    }
}
