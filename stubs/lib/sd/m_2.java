// Stand-in for mp3agic's ID3v2TextFrameData under the name that the worker imports.
package sd;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v2TextFrameData;

public class m_2 extends ID3v2TextFrameData {
    public m_2(boolean unsynchronisation, EncodedText text) {
        super(unsynchronisation, text);
    }

    @Override
    public byte[] toBytes() {
        return super.toBytes();
    }
}
