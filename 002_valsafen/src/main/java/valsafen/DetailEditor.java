/*
 * Edits the name, Art-Net universe, start address and angle of one fixture at a time: setFixture
 * copies a fixture's values into the controls, fixtureDone writes the controls back into that
 * fixture and forgets it, and clear resets the controls to their defaults.
 */
package valsafen;

import valsafen.fixtures.Fixture;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class DetailEditor extends JPanel {
    private Fixture fixture;
    private JTextField name=new JTextField();
    private JSpinner address;
    private JSpinner universe;
    private JSpinner rotate;
    /**
     * Start address runs 1 to 512 and universe 0 to 16, both in steps of 1; angle runs -180 to 180
     * in steps of 5.
     */
    private SpinnerNumberModel addrModel=new SpinnerNumberModel(new Integer(1),new Integer(1),new Integer(512),new Integer(1));
    private SpinnerNumberModel univModel=new SpinnerNumberModel(new Integer(0),new Integer(0),new Integer(16),new Integer(1));
    private SpinnerNumberModel rotModel=new SpinnerNumberModel(new Integer(0),new Integer(-180),new Integer(180),new Integer(5));

    public DetailEditor() {
        address=new JSpinner(addrModel);
        universe=new JSpinner(univModel);
        rotate=new JSpinner(rotModel);
        // One row with as many columns as components; each label is added after its control, so it
        // sits to that control's right.
        setLayout(new GridLayout(1,0));
        add(name);
        add(new JLabel("Fixture Name"));
        add(universe);
        add(new JLabel("Art-Net Universe"));
        add(address);
        add(new JLabel("DMX Address"));
        add(rotate);
        add(new JLabel("Angle"));
        clear();
    }

    /**
     * f must not be null; it stays remembered until fixtureDone writes the edits back.
     */
    public void setFixture(Fixture f) {
        fixture=f;
        name.setText(f.name);
        address.setValue(new Integer(fixture.startAddress));
        universe.setValue(new Integer(f.universe));
        rotate.setValue(new Integer(f.rotation));
    }

    public void fixtureDone() {
        if(fixture!=null) {
            fixture.name=name.getText();
            fixture.startAddress=(Integer)address.getValue();
            fixture.universe=(Integer)universe.getValue();
            fixture.rotation=(Integer)rotate.getValue();
            fixture=null;
        }
        clear();
    }

    public void clear() {
        name.setText("");
        address.setValue(new Integer(1));
        universe.setValue(new Integer(0));
        rotate.setValue(new Integer(0));
    }
}
