/*
 * Swing window for editing assembler source, with an AsmEditorWithSyntaxHighlight inside a scroll
 * pane, a toolbar, and a status line showing the caret position. The open, save and compile
 * buttons do no work themselves: each one builds a new event and hands it to every listener in the
 * matching list. loadAsmFile, loadTemplate and saveAsmFile return status strings for the caller to
 * show, rather than throwing. compileAndLoad first writes the editor text to a file chosen from
 * autoSave, lastEditorFile and lastASMDir, then returns a Compiler built from that file's name.
 */
package org.zalsavik.ppropellersim;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import org.zalsavik.propeller.Compiler;

/**
 * text editor for assembler source
 * 
 */
public class EditorForm extends JFrame{
	/**
	 * Listeners are called in the order they were added. Adding one twice makes it fire twice, and
	 * remove drops only the first equal entry.
	 */
	protected List<SaveActionListener> saListeners=new ArrayList<>();
	protected List<LoadActionListener> laListeners=new ArrayList<>();
	protected List<CompileActionListener> cListeners=new ArrayList<>();
	
	/**
	 * Created in the constructor after initComponents, so it is still null while the toolbar is
	 * built; the button handlers use it only once the frame is running.
	 */
	protected AsmEditorWithSyntaxHighlight asmEditor;	
	protected Color[] defColors;
	/**
	 * Folder where compileAndLoad puts a new autosave file; when null, the user's home folder is
	 * used.
	 */
	protected File lastASMDir;
	/**
	 * File that compileAndLoad last saved to. While autoSave is on, it is reused, so repeated
	 * compiles overwrite the same file.
	 */
	protected File lastEditorFile;
	/**
	 * When true, compileAndLoad saves to the remembered file or to a new timestamped one; when
	 * false, it always uses one fixed relative name.
	 */
	protected boolean autoSave;
	protected String fileSeparator;
	protected JScrollPane sp;
	
	/** Creates new form EditorForm */
	public EditorForm(Color[] defColors) {
		initComponents();
		// The colours passed in go straight to the editor, which must exist before its caret
		// listener is added and before it is put in the viewport.
		asmEditor=new AsmEditorWithSyntaxHighlight(defColors);
		// Every caret move refreshes the status label through updateEditorView.
		asmEditor.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				updateEditorView(e.getDot());
			}
        });
		// The editor goes into the viewport of the scroll pane built by initComponents, so it
		// scrolls with that pane's bars.
		jsp.getViewport().add(asmEditor);
		// Replaces the size that pack() chose with a fixed 456x574 window at the top-left corner
		// of the screen.
		setBounds(0,0,456,574);
	}

	private void initComponents() {//GEN-BEGIN:initComponents
        jToolBar1 = new JToolBar();
        jb_open = new JButton();
        jb_save = new JButton();
        jb_search = new JButton();
        jb_comp = new JButton();
        jb_enlarge = new JButton();
        jb_reduce = new JButton();
        jcb_cc = new JCheckBox();
        jsp = new JScrollPane();
        jl_status = new JLabel();

        setTitle("Editor - pPropellerSim");
        // Resize events go to formComponentResized, whose body is empty, so resizing only triggers
        // the normal layout.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        // Icons are looked up on the classpath under the resources folder, so the images must be
        // packaged with the classes.
        jb_open.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos08.png")));
        jb_open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jb_openActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_open);

        jb_save.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos11.png")));
        jb_save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jb_saveActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_save);

        jb_search.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos15.png")));
        jb_search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jb_searchActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_search);

        jb_comp.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos10.png")));
        jb_comp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jb_compActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_comp);

        jb_enlarge.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos17.png")));
        jb_enlarge.setFocusable(false);
        jb_enlarge.setHorizontalTextPosition(SwingConstants.CENTER);
        jb_enlarge.setVerticalTextPosition(SwingConstants.BOTTOM);
        jb_enlarge.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jb_enlargeActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_enlarge);

        jb_reduce.setIcon(new ImageIcon(getClass().getResource("/org/zalsavik/resources/iconos18.png")));
        jb_reduce.setFocusable(false);
        jb_reduce.setHorizontalTextPosition(SwingConstants.CENTER);
        jb_reduce.setVerticalTextPosition(SwingConstants.BOTTOM);
        jb_reduce.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jb_reduceActionPerformed(evt);
            }
        });

        jToolBar1.add(jb_reduce);

        // Its state is read only through isCompileToCog; nothing here reacts when it is toggled.
        jcb_cc.setText("Compile to COG");
        jcb_cc.setFocusable(false);
        jcb_cc.setHorizontalTextPosition(SwingConstants.CENTER);
        jcb_cc.setVerticalTextPosition(SwingConstants.BOTTOM);
        jToolBar1.add(jcb_cc);

        // BorderLayout puts the toolbar on top, gives the scroll pane all the remaining centre,
        // and puts the status label at the bottom.
        getContentPane().add(jToolBar1, BorderLayout.NORTH);

        getContentPane().add(jsp, BorderLayout.CENTER);

        // This starting text uses the same format that updateEditorView writes, so the label is
        // correct before the caret first moves.
        jl_status.setText("[1, 1]");
        jl_status.setVerticalAlignment(SwingConstants.BOTTOM);
        getContentPane().add(jl_status, BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

	/**
	 * Compiling is left entirely to the registered compile listeners.
	 */
	private void jb_compActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_compActionPerformed
		fireEventCompileActionListeners();
    }//GEN-LAST:event_jb_compActionPerformed
	
	private void jb_searchActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_searchActionPerformed
		// Each click builds a new search window bound to this editor. It is centred over this
		// frame by subtracting half of its own size from the frame's centre. For example, a frame
		// at x=0 with width 456 and a search window 200 wide gives x = 0 + 228 - 100 = 128.
		SearchFrame sf=new SearchFrame();
		sf.setAsmEditor(asmEditor);
		sf.setLocation(getX()+getWidth()/2-sf.getWidth()/2,
				getY()+getHeight()/2-sf.getHeight()/2);
		sf.setVisible(true);
	}//GEN-LAST:event_jb_searchActionPerformed
	
	private void jb_saveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_saveActionPerformed
		fireEventSaveActionListeners();
    }//GEN-LAST:event_jb_saveActionPerformed
	
	private void jb_openActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_openActionPerformed
		fireEventLoadActionListeners();
    }//GEN-LAST:event_jb_openActionPerformed
	
	private void formComponentResized(ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
	}//GEN-LAST:event_formComponentResized
	
	private void jb_enlargeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_enlargeActionPerformed
		asmEditor.enlargeFont();
	}//GEN-LAST:event_jb_enlargeActionPerformed
	
	private void jb_reduceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_reduceActionPerformed
		asmEditor.reduceFont();
	}//GEN-LAST:event_jb_reduceActionPerformed
	
	public boolean isCompileToCog(){
		return jcb_cc.isSelected();
	}
	
	/**
	 * The value from getLine holds two numbers in one int: the upper 16 bits are shown first and
	 * the lower 16 bits second, so 0x00030005 is displayed as "[3, 5]".
	 */
	protected void updateEditorView(int caretPosition){
		int i=asmEditor.getLine(caretPosition);
		jl_status.setText(String.format("[%d, %d]",(i>>16),(i&0xffff)));
	}
	
	/**
	 * Replaces the whole document with the file's text, read in 4096-char chunks using
	 * FileReader's default charset. The title changes only on success, so an error after the
	 * document was cleared leaves it partly filled under the old title.
	 */
	public String loadAsmFile(File ff) {
		jl_status.setText("Loading "+ff.getName());
		try(Reader in=new FileReader(ff)){
			char buff[]=new char[4096];
			int nch;
			Document d=asmEditor.getDocument();
			// The remove step is skipped when the document is already empty.
			if(d.getLength()>0)
				d.remove(0, d.getLength());
			// read returns -1 at end of file. Each chunk is appended at the current end of the
			// document, which keeps the chunks in order.
			while((nch=in.read(buff, 0, buff.length))!=-1)
				d.insertString(d.getLength(), new String(buff,0,nch), null);
		}
		catch(IOException e){
			return "Error loading "+ff.getName();
		}
		catch(BadLocationException e){
			return "Error in editor component, loading "+ff.getName();
		}
		setTitle("Assembler editor - "+ff.getName());
		return ff.getName()+" loaded";
	}
	
	/**
	 * Same as loadAsmFile, but reads a named resource under /org/zalsavik/resources.
	 */
	public String loadTemplate(String name) {
		jl_status.setText("Loading template "+name);
		// The path is absolute on the classpath, so name is resolved inside the resources folder;
		// for example, "x.pasm" becomes "/org/zalsavik/resources/x.pasm".
		URL url = getClass().getResource("/org/zalsavik/resources/"+name);
		// A missing resource returns here, before the document is touched, so the old text stays.
		if(url==null)
			return "template "+name+" does not exist";
		// openStream reads the resource from a folder or from inside an archive alike.
		try(Reader in=new InputStreamReader(url.openStream())){
			char buff[]=new char[4096];
			int nch;
			Document d=asmEditor.getDocument();
			if(d.getLength()>0)
				d.remove(0, d.getLength());
			while((nch=in.read(buff, 0, buff.length))!=-1)
				d.insertString(d.getLength(), new String(buff,0,nch), null);
		}
		catch(IOException e){
			return "Error loading "+name;
		}
		catch(BadLocationException e){
			return "Error in editor component, loading "+name;
		}
		// Neither load method changes lastEditorFile, so compileAndLoad keeps saving to whatever
		// file it used before.
		setTitle("Assembler editor - "+name);
		return name+" loaded";
	}
	
	/**
	 * Writes the whole document to f, truncating any existing file; an empty document gives an
	 * empty file. Neither the title nor lastEditorFile is changed.
	 */
	public String saveAsmFile(String f) {
		try(Writer out=new FileWriter(new File(f))){
			int charsLeft;
	        final int size = 4096;
	        Segment text = new Segment();
	        // With partial return on, getText may return fewer chars than asked for, and may point
	        // into the document's own array instead of copying. That is why the loop advances by
	        // text.count rather than by the size requested.
	        text.setPartialReturn(true);
	        Document d=asmEditor.getDocument();
	        charsLeft=d.getLength();
	        int offset =0;
	        // Example: with 10000 chars and full returns, the writes are 4096, 4096 and 1808
	        // chars, leaving charsLeft at 0.
	        while(charsLeft>0){
	        	d.getText(offset,Math.min(size,charsLeft),text);
	        	out.write(text.array,text.offset,text.count);
	        	charsLeft-=text.count;
	        	offset+=text.count;
	        }
	        out.flush();
	        out.close();			
		}
		catch(IOException e){
			return "Error saving "+f;
		}
		catch(BadLocationException e){
			return "Error in editor component, saving "+f;
		}
		return f+" saved";
	}
	
	/**
	 * Saves the editor text, then passes the source path plus ".bin" and ".lst" variants to a new
	 * Compiler; for example, "a.pasm" gives "a.pasm.bin" and "a.pasm.lst".
	 */
	public Compiler compileAndLoad() {
		String filename;
		
		if(autoSave){
			// The first autosave makes a name from the current millisecond time,
			// "ppsimedit_<millis>.pasm", and records it in lastEditorFile, so later compiles reuse
			// that file.
			if(lastEditorFile==null){
				if(lastASMDir==null)
					filename=System.getProperty("user.home")
							+ fileSeparator 
							+ "ppsimedit_"
							+ System.currentTimeMillis()
							+ ".pasm";
				else 
					filename=lastASMDir.getPath()
						+ fileSeparator
						+ "ppsimedit_"
						+ System.currentTimeMillis()
						+ ".pasm";
				saveAsmFile(filename);
				lastEditorFile=new File(filename);
			}
			else{
				filename=lastEditorFile.getPath();
			}
			saveAsmFile(filename);
		}
		else{
			// This relative name resolves against the working directory. Because lastEditorFile is
			// pointed at it, turning autoSave on later keeps saving to this same file.
			filename="ppropellersim.tmp.pasm";
			lastEditorFile=new File(filename);
			saveAsmFile(filename);
		}
		// Every branch leaves lastEditorFile non-null, so the title always names the file just
		// saved for compiling.
		setTitle("Assembler editor - "+lastEditorFile.getName());
		return( new Compiler(filename,
				filename+".bin",
				filename+".lst") );
	}

	public void selectLine(int l) {
	    asmEditor.selectLine(l);
	}
	
	public void addLoadActionListener(LoadActionListener l){
		laListeners.add(l);
	}
	
	public void removeLoadActionListener(LoadActionListener l){
		laListeners.remove(l);
	}
	
	/**
	 * Each call builds one event with this frame as its source. size() is read on every pass, so a
	 * listener added during the loop is also called.
	 */
	public void fireEventLoadActionListeners(){
		LoadActionEvent event=new LoadActionEvent(this);
		for(int i=0;i<laListeners.size();i++){
			LoadActionListener l=laListeners.get(i);
			l.watchedLoadAction(event);
		}
	}
	
	public void addCompileActionListener(CompileActionListener l){
		cListeners.add(l);
	}
	
	public void removeCompileActionListener(CompileActionListener l){
		cListeners.remove(l);
	}
	
	public void fireEventCompileActionListeners(){
		CompileActionEvent event=new CompileActionEvent(this);
		for(int i=0;i<cListeners.size();i++){
			CompileActionListener l=cListeners.get(i);
			l.watchedCompileAction(event);
		}
	}
	
	public void addSaveActionListener(SaveActionListener l){
		saListeners.add(l);
	}
	
	public void removeSaveActionListener(SaveActionListener l){
		saListeners.remove(l);
	}
	
	public void fireEventSaveActionListeners(){
		SaveActionEvent event=new SaveActionEvent(this);
		for(int i=0;i<saListeners.size();i++){
			SaveActionListener l=saListeners.get(i);
			l.watchedSaveAction(event);
		}
	}

	public int getFontSize() {
		return asmEditor.getFontSize();
	}
	
	
	/**
	 * All of these are built in initComponents; only jcb_cc, jl_status and jsp are used outside
	 * it.
	 */
	private JToolBar jToolBar1;
    private JButton jb_comp;
    private JButton jb_enlarge;
    private JButton jb_open;
    private JButton jb_reduce;
    private JButton jb_save;
    private JButton jb_search;
    private JCheckBox jcb_cc;
    private JLabel jl_status;
    private JScrollPane jsp;

}
