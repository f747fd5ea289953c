/*
 * A syntax-coloring editor pane for Propeller assembly, with font zoom, line access, and find and
 * replace. The pane installs HighlightKit, whose createDefaultDocument builds a HighlightDocument
 * and stores it in hDoc; find and replace on the pane pass the caret position on to that document.
 * Each insertString or remove on the document re-colors the lines it touched through
 * processChangedLines. find paints its matches with a white background and sets reColor, so the
 * next edit, find or replace first re-colors the whole document, which clears those marks.
 */
package org.zalsavik.ppropellersim;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

public class AsmEditorWithSyntaxHighlight extends JTextPane {
    /**
     * An index into fontSizes, not a point size: 7 selects 13 points. reduceFont and enlargeFont
     * move it one step at a time and stop at index 0 (6 points) and at the last index, 19 (48
     * points).
     */
    protected int fontSize=7;
    protected int fontSizes[]={6,7,8,9,10,11,12,13,14,16,18,20,22,24,28,32,36,40,44,48};
    /**
     * Set by HighlightKit when the kit builds its document, so find and replace reach the document
     * currently shown.
     */
    private HighlightDocument hDoc;
    /**
     * colors goes to the kit and then to the document, which reads it through the COLOR_ indexes
     * up to 14, so the array needs at least 15 entries.
     */
    public AsmEditorWithSyntaxHighlight(Color colors[]) {
        setFont(new Font("Monospaced",Font.PLAIN, fontSizes[fontSize]));
        setEditorKit(new HighlightKit(colors));
        setBackground(new Color(240,192,168));
    }
    @Override public boolean getScrollableTracksViewportWidth()
    {
        // The pane tracks the viewport width, so its lines wrap, only while its preferred width
        // fits in the parent; wider text keeps its own width and can scroll sideways. With no
        // parent it always tracks.
        Component parent = getParent();
        ComponentUI ui = getUI();
        return parent != null ? (ui.getPreferredSize(this).width <= parent.getSize().width) : true;
    }
    public void reduceFont() {
        if (fontSize>0) fontSize--;
        setFont(new Font("Monospaced",Font.PLAIN, fontSizes[fontSize]));
    }
    public void enlargeFont() {
        if (fontSize<fontSizes.length-1) fontSize++;
        setFont(new Font("Monospaced",Font.PLAIN, fontSizes[fontSize]));
    }
    public String[] getCode() {
        // Splits the text at each '\n' or '\r' into an array one slot longer than the count of
        // '\n'. When the text ends with '\n' the last slot stays null. Example: "mov a\nnop" gives
        // ["mov a", "nop"], "nop\n" gives ["nop", null], and an empty document gives [null]. A
        // failed read returns null.
        String s="";
        try {
            s=getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException e) {return null;}
        int linecounter=0;
        int i=0,l=s.length(),ip;
        while(i<l)
        {
            if (s.charAt(i++)=='\n') linecounter++;
        }
        String ml[]=new String[linecounter+1];
        i=0;linecounter=0;ip=0;
        while(i<l)
        {
            if (s.charAt(i)=='\n'||s.charAt(i)=='\r'){
                ml[linecounter++]=s.substring(ip, i);
                ip=i+1;
            }
            i++;
        }
        if (ip<i) ml[linecounter]=s.substring(ip,i);
        return ml;
    }
    public int getLine(int caretPosition) {
        try {
            getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException e) {return 0;}
        Element rootElement=getDocument().getDefaultRootElement();
        int linecounter=rootElement.getElementIndex(caretPosition);
        // 1-based line in the upper 16 bits, 1-based column in the lower 16 bits
        return 0x10001+(((linecounter<<16)|(caretPosition-rootElement.getElement(linecounter).getStartOffset())));
    }
    public int getFontSize() {
        return fontSize;
    }
    /**
     * Selects the line, counted from 1 as the Compiler and the "[line, column]" status count, and
     * moves the caret there. A line the text lacks selects nothing.
     */
    public void selectLine(int line) {
        Element rootElement=getDocument().getDefaultRootElement();
        if (line<1||line>rootElement.getElementCount()) return;
        // The root's children are the document's lines, so index line-1 is the requested line.
        // Subtracting 1 from the end offset leaves the line's newline out of the selection, and
        // the min keeps the end within the document length.
        Element lineElement=rootElement.getElement(line-1);
        setCaretPosition(lineElement.getStartOffset());
        moveCaretPosition(Math.min(lineElement.getEndOffset()-1,getDocument().getLength()));
        getCaret().setSelectionVisible(true);
    }
    /**
     * Searches from the caret, or before it with back, or the whole document when allMatches is
     * set.
     */
    public void find(String text,boolean wholeWords,boolean back,boolean caseSensitive,boolean allMatches) {
        hDoc.find(text, wholeWords, back, caseSensitive, allMatches,getCaretPosition());
    }
    public void replace(String text,String rep,boolean wholeWords,boolean back,boolean caseSensitive,boolean allMatches) {
        hDoc.replace(text, rep, wholeWords, back, caseSensitive, allMatches,getCaretPosition());
    }
    /**
     * setEditorKit in the pane's constructor calls createDefaultDocument, which builds the
     * HighlightDocument and, as a side effect, sets hDoc before find or replace can use it.
     */
    class HighlightKit extends StyledEditorKit {
        Color colors[];
        public HighlightKit(Color colors[]) {
            this.colors=colors;
        }
        @Override
        public Document createDefaultDocument() {
            hDoc=new HighlightDocument(colors);
            return hDoc;
        }

    }
    /**
     * A styled document that re-colors its text on every edit. style is one shared attribute set:
     * each highlight overwrites its foreground and bold flag, and callers set its background
     * beforehand, so every coloring step also repaints the background.
     */
    class HighlightDocument extends DefaultStyledDocument {
        private Element rootElement;
        private HashMap<String,Color>keywords;
        private MutableAttributeSet style;
        protected Color[] colors;
        protected boolean reColor=false;    //changes to true when find paints matches
        // Detection of comments
        private Pattern singleLineCommentDelimiter=Pattern.compile("'");
        private Pattern multiLineCommentDelimiterStart=Pattern.compile("\\{");
        private Pattern multiLineCommentDelimiterEnd=Pattern.compile("\\}");
        // Detection of numbers
        private Pattern hexNumberDelimiter=Pattern.compile("\\Q$\\E[0-9a-fA-F_]+");
        private Pattern decNumberDelimiter=Pattern.compile("[\\p{Space}|\\p{Punct}]^_|\\b[0-9_]+");
        private Pattern binNumberDelimiter=Pattern.compile("\\Q%\\E[01_]+");
        // Detection of other punctuation
        private Pattern punctDelimiter=Pattern.compile("[\\!\\&\\/\\(\\)\\=\\+\\-\\*\\,\\.\\;\\:\\#]");
        
        // Indexes of the colors array
        protected final int COLOR_BG=0;
        protected final int COLOR_FG=1;
        protected final int COLOR_NORM=2;
        protected final int COLOR_PC=3;
        protected final int COLOR_CURSOR=4;
        protected final int COLOR_PCCURSOR=5;
        protected final int COLOR_EDIT_BG=6;
        protected final int COLOR_EDIT_TEXT=7;
        protected final int COLOR_EDIT_NUM=8;
        protected final int COLOR_EDIT_KEYW=9;
        protected final int COLOR_EDIT_PUNCT=10;
        protected final int COLOR_EDIT_COMM=11;
        protected final int COLOR_EDIT_UNKN=12;
        protected final int COLOR_EDIT_REGS=13;
        
        protected final int COLOR_EDIT_SPEC=14;
        /* Propeller keywords (both upper- and lowercase)
        ORG PAR CNT
        INA INB
        OUTA OUTB DIRA DIRB
        CTRA CTRB FRQA FRQB
        PHSA PHSB VCFG VSCL

        IF_ALWAYS IF_NEVER IF_E IF_NE IF_A IF_B IF_AE IF_BE IF_C IF_NC IF_Z IF_NZ
        IF_C_EQ_Z IF_C_NE_Z IF_C_AND_Z IF_C_AND_NZ IF_NC_AND_Z IF_NC_AND_NZ
        IF_C_OR_Z IF_C_OR_NZ IF_NC_OR_Z IF_NC_OR_NZ
        IF_Z_EQ_C IF_Z_NE_C IF_Z_AND_C IF_Z_AND_NC IF_NZ_AND_C IF_NZ_AND_NC
        IF_Z_OR_C IF_Z_OR_NC IF_NZ_OR_C IF_NZ_OR_NC

        WRBYTE RDBYTE WRWORD RDWORD WRLONG RDLONG WRBYTE HUBOP
        CLKSET COGID COGINIT COGSTOP LOCKNEW LOCKRET LOCKSET LOCKCLR 
        MUL MULS ENC ONES
        ROR ROL SHR SHL RCR RCL SAR REV
        MINS MAXS MIN MAX
        MOVS MOVD MOVI
        CALL JMP JMPRET RET TEST AND TESTN ANDN OR XOR MUXC MUXNC MUXZ MUXNZ 
        ADD SUB CMP ADDABS SUBABS SUMC SUMNC SUMZ SUMNZ MOV NEG ABS ABSNEG
        NEGC NEGNC NEGZ NEGNZ CMPS CMPSX ADDX SUBX CMPX ADDS SUBS ADDSX SUBSX
        CMPSUB DJNZ TJNZ TJZ WAITPEQ WAITPNE WAITCNT WAITVID
        WC WZ WR LONG WORD BYTE
        NOP        
        */

        public HighlightDocument(Color[] colors) {
            this.colors=colors;
            // Makes the editor kit write lines out with a single '\n'. processChangedLines also
            // bounds each edit by '\n' characters.
            putProperty(DefaultEditorKit.EndOfLineStringProperty,"\n");
            rootElement=this.getDefaultRootElement();
            // Keys are lowercase words that processChangedLines matches case-insensitively as
            // whole words, so OUTA and outa both take the register color.
            keywords=new HashMap<String,Color>();
            keywords.put("org", colors[COLOR_EDIT_REGS]);
            keywords.put("par", colors[COLOR_EDIT_REGS]);
            keywords.put("cnt", colors[COLOR_EDIT_REGS]);
            keywords.put("ina", colors[COLOR_EDIT_REGS]);
            keywords.put("inb", colors[COLOR_EDIT_REGS]);
            keywords.put("outa", colors[COLOR_EDIT_REGS]);
            keywords.put("outb", colors[COLOR_EDIT_REGS]);
            keywords.put("dira", colors[COLOR_EDIT_REGS]);
            keywords.put("dirb", colors[COLOR_EDIT_REGS]);
            keywords.put("ctra", colors[COLOR_EDIT_REGS]);
            keywords.put("ctrb", colors[COLOR_EDIT_REGS]);
            keywords.put("frqa", colors[COLOR_EDIT_REGS]);
            keywords.put("frqb", colors[COLOR_EDIT_REGS]);
            keywords.put("phsa", colors[COLOR_EDIT_REGS]);
            keywords.put("phsb", colors[COLOR_EDIT_REGS]);
            keywords.put("vcfg", colors[COLOR_EDIT_REGS]);
            keywords.put("vscl", colors[COLOR_EDIT_REGS]);

            keywords.put("if_always", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_never", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_e", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_ne", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_a", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_b", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_ae", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_be", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_c", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_nc", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_z", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_nz", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_c_eq_z", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_c_ne_z", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_c_and_z", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_c_and_nz", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_nc_and_z", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_nc_and_nz", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_c_or_z", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_c_or_nz", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_nc_or_z", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_nc_or_nz", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_z_eq_c", colors[COLOR_EDIT_KEYW]);
            keywords.put("if_z_ne_c", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_z_and_c", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_z_and_nc", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_nz_and_c", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_nz_and_nc", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_z_or_c", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_z_or_nc", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_nz_or_c", colors[COLOR_EDIT_UNKN]);
            keywords.put("if_nz_or_nc", colors[COLOR_EDIT_UNKN]);

            keywords.put("wrbyte", colors[COLOR_EDIT_KEYW]);
            keywords.put("rdbyte", colors[COLOR_EDIT_KEYW]);
            keywords.put("wrword", colors[COLOR_EDIT_KEYW]);
            keywords.put("rdword", colors[COLOR_EDIT_KEYW]);
            keywords.put("wrlong", colors[COLOR_EDIT_KEYW]);
            keywords.put("rdlong", colors[COLOR_EDIT_KEYW]);
            keywords.put("wrbyte", colors[COLOR_EDIT_KEYW]);

            keywords.put("hubop", colors[COLOR_EDIT_UNKN]);
            keywords.put("clkset", colors[COLOR_EDIT_KEYW]);
            keywords.put("cogid", colors[COLOR_EDIT_KEYW]);
            keywords.put("coginit", colors[COLOR_EDIT_KEYW]);
            keywords.put("cogstop", colors[COLOR_EDIT_KEYW]);
            keywords.put("locknew", colors[COLOR_EDIT_KEYW]);
            keywords.put("lockret", colors[COLOR_EDIT_KEYW]);
            keywords.put("lockset", colors[COLOR_EDIT_KEYW]);
            keywords.put("lockclr", colors[COLOR_EDIT_KEYW]);

            keywords.put("mul", colors[COLOR_EDIT_UNKN]);
            keywords.put("muls", colors[COLOR_EDIT_UNKN]);
            keywords.put("enc", colors[COLOR_EDIT_UNKN]);
            keywords.put("ones", colors[COLOR_EDIT_UNKN]);

            keywords.put("ror", colors[COLOR_EDIT_KEYW]);
            keywords.put("rol", colors[COLOR_EDIT_KEYW]);
            keywords.put("shr", colors[COLOR_EDIT_KEYW]);
            keywords.put("shl", colors[COLOR_EDIT_KEYW]);
            keywords.put("rcr", colors[COLOR_EDIT_KEYW]);
            keywords.put("rcl", colors[COLOR_EDIT_KEYW]);
            keywords.put("sar", colors[COLOR_EDIT_KEYW]);
            keywords.put("rev", colors[COLOR_EDIT_KEYW]);

            keywords.put("mins", colors[COLOR_EDIT_KEYW]);
            keywords.put("maxs", colors[COLOR_EDIT_KEYW]);
            keywords.put("min", colors[COLOR_EDIT_KEYW]);
            keywords.put("max", colors[COLOR_EDIT_KEYW]);
            keywords.put("movs", colors[COLOR_EDIT_KEYW]);
            keywords.put("movd", colors[COLOR_EDIT_KEYW]);
            keywords.put("movi", colors[COLOR_EDIT_KEYW]);
            keywords.put("call", colors[COLOR_EDIT_KEYW]);
            keywords.put("jmp", colors[COLOR_EDIT_KEYW]);
            keywords.put("jmpret", colors[COLOR_EDIT_KEYW]);
            keywords.put("ret", colors[COLOR_EDIT_KEYW]);
            keywords.put("test", colors[COLOR_EDIT_KEYW]);
            keywords.put("and", colors[COLOR_EDIT_KEYW]);
            keywords.put("testn", colors[COLOR_EDIT_KEYW]);
            keywords.put("andn", colors[COLOR_EDIT_KEYW]);
            keywords.put("or", colors[COLOR_EDIT_KEYW]);
            keywords.put("xor", colors[COLOR_EDIT_KEYW]);
            keywords.put("muxc", colors[COLOR_EDIT_KEYW]);
            keywords.put("muxnc", colors[COLOR_EDIT_KEYW]);
            keywords.put("muxz", colors[COLOR_EDIT_KEYW]);
            keywords.put("muxnz", colors[COLOR_EDIT_KEYW]);
            keywords.put("add", colors[COLOR_EDIT_KEYW]);
            keywords.put("sub", colors[COLOR_EDIT_KEYW]);
            keywords.put("cmp", colors[COLOR_EDIT_KEYW]);
            keywords.put("addabs", colors[COLOR_EDIT_KEYW]);
            keywords.put("subabs", colors[COLOR_EDIT_KEYW]);
            keywords.put("sumc", colors[COLOR_EDIT_KEYW]);
            keywords.put("sumnc", colors[COLOR_EDIT_KEYW]);
            keywords.put("sumz", colors[COLOR_EDIT_KEYW]);
            keywords.put("sumnz", colors[COLOR_EDIT_KEYW]);
            keywords.put("mov", colors[COLOR_EDIT_KEYW]);
            keywords.put("neg", colors[COLOR_EDIT_KEYW]);
            keywords.put("abs", colors[COLOR_EDIT_KEYW]);
            keywords.put("absneg", colors[COLOR_EDIT_KEYW]);
            keywords.put("negc", colors[COLOR_EDIT_KEYW]);
            keywords.put("negnc", colors[COLOR_EDIT_KEYW]);
            keywords.put("negz", colors[COLOR_EDIT_KEYW]);
            keywords.put("negnz", colors[COLOR_EDIT_KEYW]);
            keywords.put("cmps", colors[COLOR_EDIT_KEYW]);
            keywords.put("cmpsx", colors[COLOR_EDIT_KEYW]);
            keywords.put("addx", colors[COLOR_EDIT_KEYW]);
            keywords.put("subx", colors[COLOR_EDIT_KEYW]);
            keywords.put("cmpx", colors[COLOR_EDIT_KEYW]);
            keywords.put("adds", colors[COLOR_EDIT_KEYW]);
            keywords.put("subs", colors[COLOR_EDIT_KEYW]);
            keywords.put("addsx", colors[COLOR_EDIT_KEYW]);
            keywords.put("subsx", colors[COLOR_EDIT_KEYW]);
            keywords.put("cmpsub", colors[COLOR_EDIT_KEYW]);
            keywords.put("djnz", colors[COLOR_EDIT_KEYW]);
            keywords.put("tjnz", colors[COLOR_EDIT_KEYW]);
            keywords.put("tjz", colors[COLOR_EDIT_KEYW]);
            keywords.put("waitpeq", colors[COLOR_EDIT_KEYW]);
            keywords.put("waitpne", colors[COLOR_EDIT_KEYW]);
            keywords.put("waitcnt", colors[COLOR_EDIT_KEYW]);
            keywords.put("waitvid", colors[COLOR_EDIT_KEYW]);
            keywords.put("wc", colors[COLOR_EDIT_KEYW]);
            keywords.put("wz", colors[COLOR_EDIT_KEYW]);
            keywords.put("wr", colors[COLOR_EDIT_KEYW]);
            keywords.put("long", colors[COLOR_EDIT_KEYW]);
            keywords.put("word", colors[COLOR_EDIT_KEYW]);
            keywords.put("byte", colors[COLOR_EDIT_KEYW]);
            keywords.put("nop", colors[COLOR_EDIT_KEYW]);
            keywords.put("section", colors[COLOR_EDIT_SPEC]);
            keywords.put("align", colors[COLOR_EDIT_SPEC]);
            keywords.put("global", colors[COLOR_EDIT_SPEC]);
            
            style = new SimpleAttributeSet();
        }
        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
        {
            // The super call must come first, so that the new text is already in the document when
            // its lines are re-colored.
            super.insertString(offset, str, attr);
            processChangedLines(offset, str.length());
        }
        public void remove(int offset, int length) throws BadLocationException
        {
            // After the removal, offset+length may point past the removed span or past the end of
            // the text. indexOf then finds a later newline or none, and in the second case the
            // pass runs to the document end.
            super.remove(offset, length);
            processChangedLines(offset, length);
        }
        public void processChangedLines(int offset, int length) throws BadLocationException
        {
            int fl,ll; // first line and last line highlighted by inserts/deletes
            String text;
            // The whole text is read each time, but only the slice from fl to ll is scanned; every
            // match offset in that slice is shifted by fl to get a document offset.
            String stext=getText(0,getLength());
            StyleConstants.setBackground(style,colors[COLOR_EDIT_BG]);
            // After a find, the whole document is reset to the edit background and re-colored,
            // which removes the white match marks.
            if(reColor) {
                setCharacterAttributes(0,stext.length(),style,true);
                reColor=false;
                fl=0;
                ll=getLength();
                text=stext;
            } else {
                // fl is the last newline at or before the edit (or 0), and ll is the first newline
                // at or after its end (or the length). Example: with "mov a\nadd b\nnop" and a
                // one-character insert at offset 8, fl=5 and ll=11, so the slice is "\nadd b".
                fl=stext.lastIndexOf('\n', offset);
                ll=stext.indexOf('\n', offset+length);				
                if (fl==-1) fl=0;
                if (ll==-1) ll=getLength();
                text=stext.substring(fl,ll);
            }
            
            // First, make all the text the regular text color
            highlightString(colors[COLOR_EDIT_TEXT], fl, ll-fl, true, false);
            // Second, make all the punctuation
            Matcher punct=punctDelimiter.matcher(text);
            // Each layer replaces the attributes of its span, so later passes win over earlier
            // ones: after punctuation come keywords, brace comments, numbers and, last, quote
            // comments. A number inside braces therefore ends up number-colored, while anything
            // after a quote ends up comment-colored.
            while(punct.find()) {
                highlightString(colors[COLOR_EDIT_PUNCT], fl+punct.start(), punct.end()-punct.start(), true, true);
            }
            // Then, find all the keywords and color them
            Set<String> keyw=keywords.keySet();
            for (String keyword: keyw) {
                Color col=keywords.get(keyword);
                // Each keyword becomes a case-insensitive pattern bounded by \b. Because _ is a
                // word character, if_c does not match inside if_c_eq_z. The patterns are compiled
                // anew on every edit.
                Pattern p=Pattern.compile("\\b" + keyword + "\\b", Pattern.CASE_INSENSITIVE);
                Matcher m=p.matcher(text);
                while(m.find())
                    highlightString(col, fl+m.start(), keyword.length(), true, true);
            }
            // Find all multiline comments
            Matcher mlcStart=multiLineCommentDelimiterStart.matcher(text);
            Matcher mlcEnd=multiLineCommentDelimiterEnd.matcher(text);
            while(mlcStart.find()) {
                // For each '{', the first '}' after it closes the span. Without a '}', the span
                // starts at the brace with a length equal to the whole document length. A second
                // '{' inside an open span is matched on its own and ends at the same '}'.
                if (mlcEnd.find(mlcStart.end())) {
                    highlightString(colors[COLOR_EDIT_COMM], fl+mlcStart.start(), mlcEnd.end()-mlcStart.start(),true, true);
                } else {
                    highlightString(colors[COLOR_EDIT_COMM], fl+mlcStart.start(), getLength(),true, true);
                }
            }
            
            // Find all numbers.
            Matcher hnum=hexNumberDelimiter.matcher(text);
            while(hnum.find()) {
                highlightString(colors[COLOR_EDIT_NUM], fl+hnum.start(), hnum.end()-hnum.start(), true, true);
            }
            Matcher bnum=binNumberDelimiter.matcher(text);
            while(bnum.find()) {
                highlightString(colors[COLOR_EDIT_NUM], fl+bnum.start(), bnum.end()-bnum.start(), true, true);
            }
            Matcher dnum=decNumberDelimiter.matcher(text);
            while(dnum.find()) {
                // the match may begin with the delimiter in front of the number
                if (text.charAt(dnum.start())>='0'&&text.charAt(dnum.start())<='9') {
                    highlightString(colors[COLOR_EDIT_NUM], fl+dnum.start(), dnum.end()-dnum.start(), true, true);
                } else {
                    highlightString(colors[COLOR_EDIT_NUM], fl+dnum.start()+1, dnum.end()-dnum.start()-1, true, true);
                }
            }
            
            //Discover single line comments
            Matcher slc=singleLineCommentDelimiter.matcher(text);
            while(slc.find()) {
                // The comment runs from the quote to the next '\n' in the slice, or to the end of
                // the slice. Since ll sits on a newline or at the text end, this is the end of the
                // line.
                int endOffset=text.indexOf('\n', slc.start());
                if (endOffset==-1) endOffset=text.length();
                highlightString(colors[COLOR_EDIT_COMM], fl+slc.start(), endOffset-slc.start(), true, true);
            }
            
        }
        
        /**
         * flag is the replace argument of setCharacterAttributes: true drops the span's earlier
         * attributes. The shared style keeps whatever background its caller set last.
         */
        public void highlightString(Color col, int begin, int length, boolean flag, boolean bold)
        {
            StyleConstants.setForeground(style, col);
            StyleConstants.setBold(style, bold);
            setCharacterAttributes(begin, length, style, flag);
        }
        
        /**
         * line is a zero-based index into the root's children, and content must be the document
         * text. The result leaves out the line's closing newline.
         */
        public String getLine(String content, int line)
        {
            Element lineElement = rootElement.getElement(line);
            return content.substring(lineElement.getStartOffset(),lineElement.getEndOffset()-1);
        }
        
        /**
         * text is compiled as a regex. Match offsets are relative to ipos and are shifted back to
         * document offsets when marked. Without allMatches the editor's caret goes past the match,
         * or with back to its start, so the next find goes on from there.
         */
        public void find(String text,boolean wholeWords,boolean back,boolean caseSensitive,boolean allMatches,int pos) {
			int ipos=0;
			if(!allMatches&&!back) ipos=pos;
            String s;
            try {
                // The scanned text runs from the caret to the end when searching forward, from the
                // start to the caret when searching back, and over the whole document with
                // allMatches.
                s=this.getText(ipos, (!allMatches&&back ? pos : getLength())-ipos);
                // Clears the marks of an earlier find before new ones are painted.
                if (reColor) processChangedLines(0, s.length());
            } catch (BadLocationException e) {return;}
            Pattern p;
            if (wholeWords) {
                // wholeWords wraps the pattern in \b boundaries. Without caseSensitive the pattern
                // ignores case; with it, the pattern is compiled with CANON_EQ instead. A
                // malformed pattern throws PatternSyntaxException out of find.
                p=Pattern.compile("\\b"+text+"\\b",caseSensitive ? Pattern.CANON_EQ : Pattern.CASE_INSENSITIVE);
            }
            else
            {
                p=Pattern.compile(text,caseSensitive ? Pattern.CANON_EQ : Pattern.CASE_INSENSITIVE);
            }
            Matcher m=p.matcher(s);
            boolean found=firstMatch(m, !allMatches&&back);
            
            // Matches get a white background. reColor is set so that the next edit, find or
            // replace re-colors the whole document and removes these marks.
            StyleConstants.setBackground(style,Color.WHITE);
            while(found){
                setCharacterAttributes(m.start()+ipos, m.end()-m.start(), style, true);   //mark the match
                                reColor=true;
				if (!allMatches) {
					setCaretPosition((back ? m.start() : m.end())+ipos);
					break;
				}
				found=m.find();
			}
        }
        /**
         * Moves m to the first match, or with back to the last one; false when there is none.
         */
        protected boolean firstMatch(Matcher m,boolean back) {
            int last=-1;
            while(back&&m.find()) last=m.start();
            // With back, the loop walks every match to record the last start. find(last) resets
            // the matcher and lands on that same match. Example: matches at 2 and 9 give last=9,
            // and m ends up positioned on the match at 9.
            return back ? last!=-1&&m.find(last) : m.find();
        }
        /**
         * Without allMatches, only the first match after the caret is changed, or with back the
         * last one before it, and the caret goes to its start. Otherwise every match is changed,
         * starting from the beginning of the document.
         */
        public void replace(String text,String rep,boolean wholeWords,boolean back,boolean caseSensitive,boolean allMatches,int pos) {
            // code that handles replacement
            int ipos=0;
            // The replacement text is inserted with style, so it takes the edit background set
            // here.
            StyleConstants.setBackground(style,colors[COLOR_EDIT_BG]);
			if(!allMatches&&!back) ipos=pos;
            String s;
            try {
                s=this.getText(ipos, (!allMatches&&back ? pos : getLength())-ipos);
                // Clears marks from an earlier find, re-coloring the whole document.
                if (reColor) processChangedLines(0, s.length());
            } catch (BadLocationException e) {return;}
            Pattern p;
            if (wholeWords) {
                p=Pattern.compile("\\b"+text+"\\b",caseSensitive ? Pattern.CANON_EQ : Pattern.CASE_INSENSITIVE);
            }
            else
            {
                p=Pattern.compile(text,caseSensitive ? Pattern.CANON_EQ : Pattern.CASE_INSENSITIVE);
            }
            Matcher m=p.matcher(s);
            // A single replacement edits the match that firstMatch picks, shifted by ipos to a
            // document offset. An empty rep means a plain removal, whose overridden remove
            // re-colors the affected lines.
            if (!allMatches&&firstMatch(m, back)) {
                try {
                    if (rep.length()==0) remove(m.start()+ipos, m.end()-m.start());
                    else replace(m.start()+ipos, m.end()-m.start(), rep, style);
                } catch (BadLocationException e) {return;}
                if (back) setCaretPosition(m.start());
                return;
            }
            // Each pass edits the first match at or after nidx. It then rereads the whole document
            // and builds a fresh matcher, because every edit shifts the offsets that follow it.
            int nidx=0;
            while(m.find(nidx)){
                try {
                    if (rep.length()==0) {
                        remove(m.start(), m.end()-m.start());
                        // The next match may begin where this one was removed; an empty match
                        // moves on by one.
                        nidx=m.end()>m.start() ? m.start() : m.start()+1;
                    } else {
                        replace(m.start(), m.end()-m.start(), rep, style);
                        // Searching resumes after the inserted text, so a replacement that
                        // contains the search text is not matched again. Example: replacing a with
                        // aa at offset 3 resumes the search at 5.
                        nidx=m.start()+rep.length();
                    }
                } catch (BadLocationException e) {return;}
                try {
                    s=this.getText(0, getLength());
                } catch (BadLocationException e) {return;}
                m=p.matcher(s);
            } 
        }

    }

}
