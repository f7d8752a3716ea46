// Stand-in for mp3agic's EncodedText under the name that the worker imports.
package sd;

import com.mpatric.mp3agic.EncodedText;

public class d_2 extends EncodedText {
    public d_2(String text) {
        super(text);
    }
}
