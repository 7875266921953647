import javax.microedition.lcdui.Font;

public interface Fonts {

   /**
    * System face, bold, small size.
    */
   Font smallFont = Font.getFont(0, 1, 8);
   /**
    * Proportional face, bold, large size.
    */
   Font largeFont = Font.getFont(64, 1, 16);
}
