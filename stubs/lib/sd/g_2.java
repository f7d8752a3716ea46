// Stand-in for the ID3v2.4 tag of the library that the worker imports under this name: a thin
// facade over mp3agic's ID3v24Tag.
package sd;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2Frame;

public class g_2 extends ID3v24Tag implements b_2 {
    public int getL() {
        return 2;
    }

    @Override
    public void setDataLength(int dataLength) {
        invalidateDataLength();
    }

    @Override
    public ID3v2Frame createFrame(String id, byte[] data) {
        return super.createFrame(id, data);
    }

    @Override
    public void addFrame(ID3v2Frame frame, boolean replace) {
        super.addFrame(frame, replace);
    }
}
