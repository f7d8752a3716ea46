// Stand-in for mp3agic's Mp3File under the name that the worker imports. A tag read from the file
// comes back from getId3v2Tag() as a g_2 holding the same frames.
package sd;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import java.io.IOException;

public class o_2 extends Mp3File {
    public o_2(String path) throws IOException, UnsupportedTagException, InvalidDataException {
        super(path);
        ID3v2 read = super.getId3v2Tag();
        // mp3agic returns the file's own tag version (ID3v23Tag for v2.3); this stub instead
        // copies all frames into a g_2.
        if (read != null) {
            g_2 tag = new g_2();
            for (ID3v2FrameSet frameSet : read.getFrameSets().values()) {
                for (ID3v2Frame frame : frameSet.getFrames()) {
                    tag.addFrame(tag.createFrame(frame.getId(), frame.getData()), false);
                }
            }
            setId3v2Tag(tag);
        }
    }

    /** The ID3v2 tag, or null when there is none. */
    @Override
    public b_2 getId3v2Tag() {
        return (b_2) super.getId3v2Tag();
    }
}
