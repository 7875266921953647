/*
 * Two bold fonts, a small system face and a large proportional one, shared as interface constants.
 */
import javax.microedition.lcdui.Font;

public interface Fonts {

   Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
}
