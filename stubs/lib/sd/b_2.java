// Stand-in for an ID3v2 tag of the library that the worker imports under this name: a thin
// facade over mp3agic's ID3v2 that makes public the members the worker calls.
package sd;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;

public interface b_2 extends ID3v2 {
    /** Setting it forgets the cached data length. */
    void setDataLength(int dataLength);

    ID3v2Frame createFrame(String id, byte[] data);

    void addFrame(ID3v2Frame frame, boolean replace);

    /** The album image, a JPEG. */
    default void setAlbumImage(byte[] image) {
        setAlbumImage(image, "image/jpeg");
    }
}
