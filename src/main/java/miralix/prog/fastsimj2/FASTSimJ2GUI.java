/*
 * A fixed-size Swing window that loads a vehicle-model CSV and a speed-trace CSV, plots the trace,
 * and simulates the selected model over that trace, showing ten summary values. The two Load
 * buttons reach actionPerformed, which passes the chosen path to loadVehModels or loadTripTrace. A
 * list selection, or a new trace while a model is selected, goes through runSim to
 * putResultToScreen. vehTable and speedTraceData are the shared state; runSim does nothing until
 * both are set, and the plot reads speedTraceData on every repaint.
 */
package miralix.prog.fastsimj2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FASTSimJ2GUI extends JFrame implements ActionListener {
  /**
   * Stays null until a model file loads; a failed load leaves the previous table, since the
   * assignment never happens when the constructor throws.
   */
  private FSJVehModelsTable vehTable=null;
  /**
   * Read by runSim and by the plot's paintComponent; set back to null when a trace load fails,
   * which blanks the plot.
   */
  private FASTSimJ2Run.SpeedTraceFile speedTraceData=null;
   
  // WINDOW/GUI INNER PARAMETERS 
  private static int winHeightOffset= 33;
  private static int winWidthOffset = 5;
  private static int winMargin =10;
  private static int startPosOffset= 80;
  private static int winWidth = 800; // full frame size
  private static int winHeight = 600;
  /**
   * The drawing area is 600-33=567 by 800-5=795 pixels, and all layout below is computed from it.
   */
  private static int winDrawHeight=winHeight-winHeightOffset; // targetted drawing area
  private static int winDrawWidth=winWidth-winWidthOffset;
  /**
   * Must equal the caption count and the indices used in putResultToScreen; the outputs are placed
   * in two columns of numOutValues/2, so an odd count would leave the last label off the panel.
   */
  private static int numOutValues=10;
  private static int staticTextHeight=16;   
  private static int buttonsHeight=staticTextHeight+4;
  private static int editBoxHeight=staticTextHeight+2;
  private static int buttonsWidth=80;  
  /**
   * 16+4+4 gives 24 pixels per row.
   */
  private static int lineSpace=buttonsHeight+4;
  private static int listWidth=240;
  
  private JButton btnVehModels;
  private JButton btnTripTrace;
  private TripTraceJLabel lblTraceImage;
  private JLabel[] lblResults;
  private JList<String> lstVehModels;  
  
  private JFileChooser dlgCSVLoadFile=new JFileChooser();
  
  public FASTSimJ2GUI() {
    dlgCSVLoadFile.setDialogType(JFileChooser.OPEN_DIALOG);
    dlgCSVLoadFile.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
    FileNameExtensionFilter fileExtFilter= new FileNameExtensionFilter("CSV Files", "csv"); 
    dlgCSVLoadFile.setFileFilter(fileExtFilter);    
    
    setContentPane(createContentPane());
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);    
    setLocation(startPosOffset,startPosOffset);
    setSize(winWidth,winHeight);
    setTitle("Java Implementation of FASTSim");
    setResizable(false);
    setVisible(true);    
  }

  /**
   * chosenVehModelID is a list index, which is also a table index because loadVehModels fills the
   * list in table order. A fresh simulator is built on each run, so nothing carries over between
   * runs.
   */
  private void runSim(int chosenVehModelID) {
    if(vehTable==null) return;
    if(speedTraceData==null) return;
    FSJVehicleModelParameters vehModel=vehTable.getVehicleModel(chosenVehModelID);
    FASTSimJ2 fsj=new FASTSimJ2(new FSJSimConstants());
    fsj.runC(vehModel, speedTraceData.time, speedTraceData.speedMPH, speedTraceData.grade, null, -1.0f);
    putResultToScreen(fsj.lastSimSummary());
  }
  
  /**
   * The index order here must match the order of outputCaptions, or values show under the wrong
   * caption.
   */
  private void putResultToScreen(FASTSimJ2.TripCSummary cSummary) {
    lblResults[0].setText(""+cSummary.miles);
    lblResults[1].setText(""+cSummary.fuelUse);
    lblResults[2].setText(""+cSummary.batteryUse);
    lblResults[3].setText(""+cSummary.maxSpeedSlipMPH);
    lblResults[4].setText(""+cSummary.finalRelSoC);
    lblResults[5].setText(""+cSummary.seconds);
    lblResults[6].setText(""+cSummary.secondsIdling);
    lblResults[7].setText(""+cSummary.mpg());
    lblResults[8].setText(""+cSummary.kwhpm());
    lblResults[9].setText(""+cSummary.fracIdling());
  }
  
  private void clearOutputText() {
    for(int i=0; i<lblResults.length; i++) {
      lblResults[i].setText("");
    }        
  }
  
  private void loadVehModels(String fname) {
    try{
      vehTable=new FSJVehModelsTable(fname);
    } catch (Exception e) 
    {
      JOptionPane.showMessageDialog(this, "Could not load " + fname + ": " + e.getMessage());
      return;
    }
    // The list is rebuilt from model names in table order, keeping list index equal to model ID.
    String[] listTags=new String[vehTable.numVehicleModels()];
    for(int i=0; i<listTags.length; i++) {
      listTags[i]=vehTable.getVehicleModel(i).name;
    }
    lstVehModels.setListData(listTags);
    // Old results belong to the previous table, so they are cleared until a model is selected
    // again.
    clearOutputText();
  }
    
  private void loadTripTrace(String fname) {
    try {
      // On failure the old trace is dropped, and the plot and the results are cleared.
      speedTraceData=new FASTSimJ2Run.SpeedTraceFile(fname);
    } catch (Exception e) {
      speedTraceData=null;
      lblTraceImage.repaint();
      clearOutputText();
      JOptionPane.showMessageDialog(this, "Could not load " + fname + ": " + e.getMessage());
      return;
    }
    // The repaint shows the new trace, and results are cleared because they came from the old
    // trace.
    lblTraceImage.repaint();
    clearOutputText();
    // If a model is already selected, the simulation is rerun at once so the results match the new
    // trace.
    int curSelection=lstVehModels.getSelectedIndex();
    if(curSelection>=0) {
      runSim(curSelection);
    }
  }
    
  /**
   * Runs on each selection event; an index of -1 means no selection and is ignored.
   */
  private void updateSelChange() {
    int curSelection=lstVehModels.getSelectedIndex();
    if(curSelection>=0) {
      runSim(curSelection);
    }
  }
  
  @Override
	public void actionPerformed(ActionEvent event)
	{
    Object source = event.getSource();
    // Both buttons share one chooser with the CSV filter and are told apart by reference; Cancel
    // or closing the dialog loads nothing.
    if (source == btnVehModels) {
      int returnVal = dlgCSVLoadFile.showOpenDialog(null);
      if(returnVal == JFileChooser.APPROVE_OPTION) {        
        String fileName=dlgCSVLoadFile.getSelectedFile().getAbsolutePath();
        loadVehModels(fileName);
      }
    }
    if(source == btnTripTrace) {
      int returnVal = dlgCSVLoadFile.showOpenDialog(null);
      if(returnVal == JFileChooser.APPROVE_OPTION) {        
        String fileName=dlgCSVLoadFile.getSelectedFile().getAbsolutePath();
        loadTripTrace(fileName);
      }
    }
  }
  
  /**
   * Plots road grade in gray against the right axis and speed in blue against the left axis, both
   * against sample index rather than time, reading the outer speedTraceData directly.
   */
  private class TripTraceJLabel extends JLabel {
    public TripTraceJLabel() {
      super();
    }
    
    private int allMargin=5;
    private int axisTic=5;
    private int legendLineTicLength=30;
    private int nVAxesDiv=10;
    private float fontSize=10.0f;
    /**
     * Axis ranges are fixed at 0 to 100 mph and -0.1 to 0.1 grade; values outside them are not
     * clamped.
     */
    private float minSpeed=0.0f;
    private float maxSpeed=100.0f;
    private float minGrade=-0.1f;
    private float maxGrade=0.1f;    
    
    /**
     * With fontSize 10: left 10+25+5=40, right 10+20+5=35, top 10+10=20, bottom 5+5=10, and the
     * right legend text gets 60 pixels.
     */
    private int leftMargin=2*allMargin+(int)((2.5f*fontSize)+0.5f)+axisTic; // number of pixels given to vertical axis leabels
    private int rightMargin=2*allMargin+(int)((2.0f*fontSize)+0.5f)+axisTic; // same as above for grade vertical axis label
    private int topMargin=2*allMargin+(int)((fontSize)+0.5f); // for the legend
    private int botMargin=allMargin+(int)((0.5*fontSize)+0.5);
    private int rightlegTextLength=(int)(6.0f*fontSize+0.5f);
    
    @Override
    protected void paintComponent(Graphics g) { 
      super.paintComponent(g);
      int w=getWidth();
      int h=getHeight();
      g.setColor(Color.WHITE);
      g.fillRect(0,0,w,h);

      // The white fill comes first, so the box stays blank when no trace is loaded.
      if (speedTraceData==null) return;
      g.setColor(Color.BLACK);
      g.setFont(g.getFont().deriveFont(fontSize));
      
      // Each series is a polyline joining consecutive samples; grade is drawn first so the speed
      // line lies on top.
      if (speedTraceData.grade != null) {
        g.setColor(Color.GRAY);
        int lastPlotX=xPos(0,speedTraceData.grade.length,w);
        int lastPlotY=vPosGrade(speedTraceData.grade[0],h);
        for(int i=1; i<speedTraceData.grade.length; i++) {
          int curPlotX=xPos(i,speedTraceData.grade.length,w);
          int curPlotY=vPosGrade(speedTraceData.grade[i],h);
          g.drawLine(lastPlotX, lastPlotY, curPlotX, curPlotY);
          lastPlotX=curPlotX;
          lastPlotY=curPlotY;
        }
      }
      
      if (speedTraceData.speedMPH !=null) {
        g.setColor(Color.BLUE);
        int lastPlotX=xPos(0, speedTraceData.speedMPH.length, w  );
        int lastPlotY=vPosSpeed(speedTraceData.speedMPH[0], h);
        for(int i=1; i<speedTraceData.speedMPH.length; i++) {
          int curPlotX=xPos(i,speedTraceData.speedMPH.length,w);
          int curPlotY=vPosSpeed(speedTraceData.speedMPH[i],h);
          g.drawLine(lastPlotX, lastPlotY, curPlotX, curPlotY);
          lastPlotX=curPlotX;
          lastPlotY=curPlotY;
        }        
      }
              
      // Legend lines sit at y=10 (5+5+0.5 truncated), speed at the left edge and grade at the
      // right.
      int llineYPos=(int)(allMargin+0.5f*fontSize+0.5f);
      g.setColor(Color.BLUE); g.drawLine(allMargin, llineYPos, allMargin+legendLineTicLength, llineYPos);
      g.setColor(Color.GRAY); g.drawLine(w-allMargin, llineYPos, w-allMargin-legendLineTicLength, llineYPos);
      g.setColor(Color.BLACK);
      g.drawString("Speed (mph)",2*allMargin+legendLineTicLength,(int)(allMargin+fontSize+0.5f));
      g.drawString("Road Grade",w-2*allMargin-legendLineTicLength-rightlegTextLength,(int)(allMargin+fontSize+0.5f));
            
      // Draws 11 ticks, i=0..10. Both axes use the same fraction i/10, so one y from vPosSpeed
      // serves both scales; at i=5 the tick reads 50.0 mph on the left and a grade near 0 on the
      // right.
      for(int i=0; i<=nVAxesDiv; i++) {
        float speedValue=minSpeed+i*(maxSpeed-minSpeed)/nVAxesDiv;
        float gradeValue=minGrade+i*(maxGrade-minGrade)/nVAxesDiv;
        int yPos=vPosSpeed(speedValue,h);
        g.drawLine(leftMargin, yPos, leftMargin-axisTic, yPos);
        g.drawLine(w-rightMargin, yPos, w-rightMargin+axisTic, yPos);
        
        // Moves the text baseline down by half the font size (5 pixels) so each label is roughly
        // centred on its tick.
        yPos+=(int)(fontSize*0.5f);
        g.drawString(""+speedValue,allMargin,yPos);
        g.drawString(""+gradeValue,w-rightMargin+axisTic+allMargin,yPos);
      }
      
      // Draws the plot frame with the same margins the mapping functions use, so the curves line
      // up with it.
      g.drawLine(leftMargin, topMargin, w-rightMargin, topMargin);
      g.drawLine(w-rightMargin, topMargin, w-rightMargin, h-botMargin);
      g.drawLine(w-rightMargin, h-botMargin, leftMargin, h-botMargin);
      g.drawLine(leftMargin, h-botMargin, leftMargin, topMargin);
    }
    
    /**
     * Maps linearly so that minSpeed lands on h-botMargin and maxSpeed on topMargin. With h=393
     * the span is 363; 50 mph gives yRel 0.5, 181.5+0.5 truncates to 182, and y=393-10-182=201.
     */
    private int vPosSpeed(float speedMPH, int h) {
      float yRel=(speedMPH-minSpeed)/(maxSpeed-minSpeed);
      return h-botMargin-(int)( (h-topMargin-botMargin)*yRel + 0.5f );
    }
    
    private int vPosGrade(float grade, int h) {
      float yRel=(grade-minGrade)/(maxGrade-minGrade);
      return h-botMargin-(int)( (h-topMargin-botMargin)*yRel + 0.5f );
    }
    
    /**
     * The first sample lands on leftMargin and the last on w-rightMargin. With w=520 the span is
     * 445; index 500 of 1001 gives 0.5*445+0.5=223, so x=263.
     */
    private int xPos(int arrayID, int arrayLength, int w) {
      float xRel=(float)arrayID/(arrayLength-1);
      return leftMargin + (int)( xRel*(w-leftMargin-rightMargin) +0.5 );
    }
  }
  
  /**
   * Uses a null layout, so every component gets an absolute position and size from the static
   * constants; this works only because the frame is not resizable.
   */
  private JPanel createContentPane() {
    JPanel totalGUI=new JPanel();
    totalGUI.setLayout(null);

    // LAYOUT CALCULATIONS
    // COMMON    
    int curX, curY;    
    Border blackBorder=BorderFactory.createLineBorder(Color.BLACK);
    // 1. trace image
    int traceImgWidth=winDrawWidth-listWidth-3*winMargin-winMargin/2;
    // 567-24-5*24-30 leaves 393 pixels of plot height, reserving the header row, five output rows
    // and three margins.
    int traceImgHeight=winDrawHeight-lineSpace-numOutValues/2*lineSpace-3*winMargin;
    // 2. vehicle list
    int listHeight=winDrawHeight-lineSpace-2*winMargin;
    // 3. output
    int outStLabelsWidth=(traceImgWidth-2*winMargin)/2-buttonsWidth;
    
    { // Buttons and rest above image and list
      // Centres the 16-pixel text in the 24-pixel row with a 4-pixel offset; the button below uses
      // (24-20)/2=2.
      curX=winMargin; curY=winMargin+(lineSpace-staticTextHeight)/2; // matches the one below
      JLabel lblSt1 = new JLabel("Vehicle Models");
      lblSt1.setLocation(curX,curY);
      lblSt1.setSize(listWidth-buttonsWidth, staticTextHeight);
      totalGUI.add(lblSt1);
      
      curX+=listWidth-buttonsWidth; curY=winMargin+(lineSpace-buttonsHeight)/2;
      btnVehModels = new JButton("Load...");
      btnVehModels.setLocation(curX,curY);
      btnVehModels.setSize(buttonsWidth, buttonsHeight);
      btnVehModels.addActionListener(this);
      totalGUI.add(btnVehModels);

      // Right-aligns the trace button: 795-80-10=705.
      curX=winDrawWidth-buttonsWidth-winMargin;
      btnTripTrace = new JButton("Load...");
      btnTripTrace.setLocation(curX,curY);
      btnTripTrace.setSize(buttonsWidth, buttonsHeight);
      btnTripTrace.addActionListener(this);
      totalGUI.add(btnTripTrace);
      
      // second column
      curX=listWidth+2*winMargin+winMargin/2; curY=winMargin+(lineSpace-staticTextHeight)/2;
      // The second column starts at x=240+20+5=265, and the trace image below reuses this curX
      // because it is not reset.
      JLabel lblSt2 = new JLabel("Trip Trace");
      lblSt2.setLocation(curX,curY);
      lblSt2.setSize(traceImgWidth-buttonsWidth,staticTextHeight);
      totalGUI.add(lblSt2);
    }
    { // Trace
      // The plot sits at x=265 and y=10+24=34, directly under the header row.
      curY=winMargin+lineSpace;
      lblTraceImage=new TripTraceJLabel();
      lblTraceImage.setLocation(curX, curY);
      lblTraceImage.setSize(traceImgWidth, traceImgHeight);
      lblTraceImage.setBorder(blackBorder);
      totalGUI.add(lblTraceImage);
    }
    { // List
      curX=winMargin;
      lstVehModels=new JList<String>();
      // The list's own location is ignored inside the scroll pane; the pane reuses curY=34 so the
      // list top lines up with the plot, with height 567-24-20=523.
      lstVehModels.setLocation(0,0);
      lstVehModels.setSize(listWidth,listHeight);
      lstVehModels.setBorder(blackBorder);
      lstVehModels.getSelectionModel().addListSelectionListener(
          new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
              updateSelChange();
            }
          } 
      );
      JScrollPane scrollPane=new JScrollPane(lstVehModels);
      scrollPane.setLocation(curX,curY);
      scrollPane.setSize(listWidth,listHeight);
      totalGUI.add(scrollPane);
    }        
    { // OUTPUTS            
      // Values are plain labels with a border and right alignment, sized like a button and cleared
      // by clearOutputText.
      String[] outCaps=outputCaptions();
      lblResults=new JLabel[numOutValues];
      JLabel[] lblSts=new JLabel[numOutValues];
      
      for(int i=0; i<lblResults.length; i++) {
        lblResults[i]=new JLabel();      
        lblSts[i]=new JLabel(outCaps[i]);      
        lblResults[i].setSize(buttonsWidth,editBoxHeight);
        lblResults[i].setBorder(blackBorder);
        lblResults[i].setHorizontalAlignment(JLabel.RIGHT);
        lblSts[i].setSize(outStLabelsWidth,staticTextHeight);
      }
      
      int halfNumLabels=numOutValues/2;
      // column 1 in col 2 at x
      curX=listWidth+2*winMargin+winMargin/2; curY=2*winMargin+lineSpace+traceImgHeight;
      // The output block starts below the plot at y=20+24+393=437, and indices 0..4 fill the left
      // sub-column.
      for(int i=0; i<halfNumLabels; i++) {
        lblSts[i].setLocation(curX,curY+(lineSpace-staticTextHeight)/2);
        lblResults[i].setLocation(curX+outStLabelsWidth,curY+(lineSpace-editBoxHeight)/2);
        totalGUI.add(lblSts[i]);
        totalGUI.add(lblResults[i]);
        curY+=lineSpace;
      }
      // column 2 in col 2 at x
      curX+=outStLabelsWidth+buttonsWidth+2*winMargin; curY=2*winMargin+lineSpace+traceImgHeight;
      // The right sub-column starts at 265+170+80+20=535 and holds indices 5..9.
      for(int i=0; i<halfNumLabels; i++) {
        lblSts[halfNumLabels+i].setLocation(curX,curY+(lineSpace-staticTextHeight)/2);
        lblResults[halfNumLabels+i].setLocation(curX+outStLabelsWidth,curY+(lineSpace-editBoxHeight)/2);
        totalGUI.add(lblSts[halfNumLabels+i]);
        totalGUI.add(lblResults[halfNumLabels+i]);
        curY+=lineSpace;
      }
    }
    
    totalGUI.setOpaque(true);    
    return totalGUI;
  }
  
  /**
   * Returns a new array on each call, in the order putResultToScreen fills lblResults.
   */
  private static String[] outputCaptions() {
    String[] captions={
      "Trip Length (miles)","Fuel use (Gal)","Battery use (kWh)","Max. trace slip (mph)","Ending Relative SoC", 
      "Total duration (s)","Time idling (s)","Miles per gal","kWh per mile","Frac time idling"
    };
    return captions;
  }  
}
