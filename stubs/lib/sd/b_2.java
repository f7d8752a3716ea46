// Stand-in for an ID3v2 tag of the library that the worker imports under this name: a thin
// facade over mp3agic's ID3v2, with only the members the worker calls.
package sd;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;

public interface b_2 extends ID3v2 {
    /** The cached data length; setting it forgets the cache. */
    int getG();

    void setG(int dataLength);

    /** createFrame */
    ID3v2Frame b(String id, byte[] data);

    /** addFrame */
    void a(ID3v2Frame frame, boolean replace);

    /** The album image. */
    void f(byte[] image);
}
