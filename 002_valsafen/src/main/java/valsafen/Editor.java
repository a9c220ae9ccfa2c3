/*
 * Draws fixtures as cells on a zoomable, pannable grid and lets the mouse select, move and rotate
 * them. Pixel positions become cells by subtracting the pan offset and dividing by zoom. A left
 * press commits the DetailEditor and selects the fixture under the cursor; dragging then moves it,
 * a right click turns it by one degree, and a middle drag pans. moveFixture lays a fixture out as
 * a straight line from its first cell.
 */
package valsafen;

import valsafen.fixtures.Cell;
import valsafen.fixtures.Fixture;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class Editor extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {
    /**
     * Pixels per grid cell; zoomOut keeps it at least 1, so the pixel-to-cell division never
     * divides by zero.
     */
    private int zoom=5;
    private int offsetX=0,offsetY=0;
    private boolean drag=false;
    /**
     * Mouse position minus the pan offset at the middle press, so dragging keeps the grabbed point
     * under the cursor.
     */
    private int dragX,dragY;
    private int gridx,gridy;
    private int mx,my;
    private ArrayList<Fixture> fixtures=new ArrayList<Fixture>();
    /**
     * True after a left press lands on a fixture cell; only then do drags move the selected
     * fixture.
     */
    private boolean selectMode=false;
    private DetailEditor detail;
    private Font theFont=new Font("SansSerif",Font.PLAIN,10);

    public Editor() {
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
    }

    public void reset() {
        // Replaces the list rather than clearing it, so a list obtained earlier from getFixtures
        // keeps the old fixtures.
        fixtures=new ArrayList<Fixture>();
        resetView();
    }

    public void setDetailEditor(DetailEditor de) {
        detail=de;
    }

    /**
     * Returns the live list, not a copy, so callers' changes show on the next paint.
     */
    public ArrayList<Fixture> getFixtures() {
        return(fixtures);
    }

    /**
     * Paints in layers: grid lines, blue cells, each fixture's cyan first cell with its
     * [universe:address] label, red outlines on selected cells, the orange mouse crosshair, then a
     * two-pixel red border at the unpanned origin.
     */
    protected void paintComponent(Graphics g) {
        Graphics2D g2=(Graphics2D)g;

        g2.setColor(Color.GRAY);
        for(int y=0;y<gridy;y++) {
            g2.drawLine(0+offsetX,y*zoom+offsetY,gridx*zoom+offsetX,y*zoom+offsetY);
        }
        for(int x=0;x<gridx;x++) {
            g2.drawLine(x*zoom+offsetX,0+offsetY,x*zoom+offsetX,gridy*zoom+offsetY);
        }

        g2.setColor(Color.BLUE);
        for(int x=0;x<fixtures.size();x++) {
            Fixture fix=fixtures.get(x);
            for(int y=0;y<fix.cells.size();y++) {
                Cell cell=fix.cells.get(y);
                g2.fillRect(cell.gridX*zoom+offsetX,cell.gridY*zoom+offsetY,zoom,zoom);
            }
        }

        g2.setFont(theFont);
        g2.setColor(Color.CYAN);
        for(int x=0;x<fixtures.size();x++) {
            Fixture fix=fixtures.get(x);
            // Every fixture needs at least one cell, otherwise get(0) throws.
            Cell cell=fix.cells.get(0);
            g2.fillRect(cell.gridX*zoom+offsetX,cell.gridY*zoom+offsetY,zoom,zoom);
            g2.setColor(Color.BLACK);
            g2.drawString("["+fix.universe+":"+fix.startAddress+"]",cell.gridX*zoom+offsetX,(cell.gridY+1)*zoom+offsetY);
            g2.setColor(Color.CYAN);
        }

        g2.setColor(Color.RED);
        for(int x=0;x<fixtures.size();x++) {
            Fixture fix=fixtures.get(x);
            if(fix.selected) {
                for(int y=0;y<fix.cells.size();y++) {
                    Cell cell=fix.cells.get(y);
                    g2.drawRect(cell.gridX*zoom+offsetX,cell.gridY*zoom+offsetY,zoom,zoom);
                }
            }
        }

        g2.setColor(Color.GREEN);
        g2.setColor(Color.ORANGE);
        g2.drawLine(0+offsetX,my,gridx*zoom+offsetX,my);
        g2.drawLine(mx,0+offsetY,mx,gridy*zoom+offsetY);

        g2.setColor(Color.RED);
        g2.drawLine(0,0,gridx*zoom,0);
        g2.drawLine(0,0,0,gridy*zoom);
        g2.drawLine(gridx*zoom-1,gridy*zoom-1,gridx*zoom-1,0);
        g2.drawLine(gridx*zoom-1,gridy*zoom-1,0,gridy*zoom-1);
        g2.drawLine(1,1,gridx*zoom,1);
        g2.drawLine(1,1,1,gridy*zoom);
        g2.drawLine(gridx*zoom-2,gridy*zoom-2,gridx*zoom-2,1);
        g2.drawLine(gridx*zoom-2,gridy*zoom-2,1,gridy*zoom-2);

    }

    /*********************************************************************
     * Grid, view and mouse visual handling
     */
    public void setGrid(int x,int y) {
        gridx=x;
        gridy=y;
        setSize(gridx*zoom,gridy*zoom);
        repaint();
    }

    public void resetView() {
        offsetX=0;
        offsetY=0;
        setZoom(5);
    }

    public void setZoom(int z) {
        zoom=z;
        setSize(gridx*zoom,gridy*zoom);
        repaint();
    }

    public void zoomIn() {
        setZoom(zoom+1);
    }

    public void zoomOut() {
        setZoom(Math.max(1,zoom-1));
    }

    public void setMouse(int x,int y) {
        mx=x;
        my=y;
        repaint();
    }

    public void mouseMoved(MouseEvent e) {
        setMouse(e.getX(),e.getY());
    }

    public void mouseDragged(MouseEvent e) {
        if(drag) {
            offsetX=e.getX()-dragX;
            offsetY=e.getY()-dragY;
        }
        if(selectMode) {
            // Example: zoom 5, offsetX 10, mouse x 37 gives cell (37-10)/5 = 5; integer division
            // truncates toward zero.
            int cx=(e.getX()-offsetX)/zoom;
            int cy=(e.getY()-offsetY)/zoom;
            // Only the first selected fixture moves, with its first cell placed at the cursor's
            // cell.
            for(int x=0;x<fixtures.size();x++) {
                Fixture fix=fixtures.get(x);
                if(fix.selected) {
                    moveFixture(fix,cx,cy);
                    break;
                }
            }
        }
        mx=e.getX();
        my=e.getY();
        repaint();
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        int notches = e.getWheelRotation();
        if(notches>0) {
            zoomOut();
        } else {
            zoomIn();
        }
    }

    public void mousePressed(MouseEvent e) {
        int cx,cy;
        switch(e.getButton()) {
            case MouseEvent.BUTTON1:
                cx=(e.getX()-offsetX)/zoom;
                cy=(e.getY()-offsetY)/zoom;
                // Requires setDetailEditor to have been called; commits pending edits to the
                // previously selected fixture before the selection changes.
                detail.fixtureDone();
                selectMode=false;
                for(int x=0;x<fixtures.size();x++) {
                    Fixture fix=fixtures.get(x);
                    if(fix.selected) {
                        fix.selected=false;
                        // Re-laying out each deselected fixture from its first cell applies any
                        // angle just committed from the detail panel.
                        moveFixture(fix,fix.cells.get(0).gridX,fix.cells.get(0).gridY);
                    }
                }
                // The first fixture, in list order, with a cell under the cursor is selected; a
                // press on empty grid leaves nothing selected.
                for(int x=0;x<fixtures.size();x++) {
                    Fixture fix=fixtures.get(x);
                    for(int y=0;y<fix.cells.size();y++) {
                        Cell cell=fix.cells.get(y);
                        if(cell.gridX==cx&&cell.gridY==cy) {
                            fix.selected=true;
                            selectMode=true;
                            detail.setFixture(fix);
                            return;
                        }
                    }
                }
                break;
            case MouseEvent.BUTTON2:
                drag=true;
                dragX=e.getX()-offsetX;
                dragY=e.getY()-offsetY;
                repaint();
                break;
        }
    }

    public void mouseReleased(MouseEvent e) {
        switch(e.getButton()) {
            case MouseEvent.BUTTON2:
                drag=false;
                repaint();
                break;
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
        switch(e.getButton()) {
            case MouseEvent.BUTTON3:
                for(int x=0;x<fixtures.size();x++) {
                    Fixture fix=fixtures.get(x);
                    if(fix.selected) {
                        // Turns the first selected fixture by one degree and reloads it into the
                        // detail panel so the angle shown there matches.
                        fix.rotation++;
                        detail.setFixture(fix);
                        moveFixture(fix,fix.cells.get(0).gridX,fix.cells.get(0).gridY);
                        repaint();
                        return;
                    }
                }
                break;
        }
    }

    public void mouseExited(MouseEvent e) {
    }

    /*********************************************************************
     * Fixture and cell handling
     */
    public void insertFixture(Fixture fix) {
        fixtures.add(fix);
    }

    public void moveFixture(Fixture fix,int x,int y) {
        for(int z=0;z<fix.cells.size();z++) {
            Cell cell=fix.cells.get(z);
            // Cell z sits z cells from (x, y) along the angle; for rotation 45 and z 2, cos gives
            // 1.41, rounded to 1, and sin likewise, so the cell lands at (x+1, y+1); at 90 degrees
            // the cells run straight down.
            cell.gridX=x+(int)Math.round(Math.cos(Math.toRadians(fix.rotation))*(z));
            cell.gridY=y+(int)Math.round(Math.sin(Math.toRadians(fix.rotation))*(z));
        }
    }
}
