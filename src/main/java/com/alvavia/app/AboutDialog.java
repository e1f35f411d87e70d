/*
 * Shows a modal-capable About box: the constructor loads a logo from the classpath, then
 * initComponents builds labels from system properties and build info, lays them over the logo and
 * sizes the window to it. ImagePanel paints the logo as a background and reports the logo size as
 * its preferred size, so the layout follows the image. companyLogo must be set before
 * initComponents runs, since both the panel and the sizing read it. Clicking the URL label opens
 * appUrl in the browser, and the Close button disposes the dialog.
 */
package com.alvavia.app;

import com.alvavia.util.StringUtils;
import com.alvavia.util.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URI;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class AboutDialog extends JDialog {

    private static final Logger LOGGER = Logger.getLogger(AboutDialog.class);
    
    /**
     * Public and mutable, and read only when a dialog is constructed, so a new value affects only
     * dialogs created after it is set.
     */
    public static String logoImageLoc = "/images/about.png";
    
    /** Creates new form AboutDialog */
    public AboutDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        
        // The leading slash resolves the path from the classpath root rather than from this
        // class's package.
        URL logoImageURL = AboutDialog.class.getResource(logoImageLoc);
        ImageIcon imageIcon = new ImageIcon(logoImageURL); 
        if (imageIcon != null) {
            companyLogo = imageIcon.getImage();
        }
                
        // Must come after companyLogo is assigned, because the background panel and the window
        // sizing both use the logo.
        initComponents();
    }

    /**
     * Creates Panel with image as background.
     */
    public class ImagePanel extends JPanel {
        /**
         * The image painted behind this panel's children; it also sets the panel's preferred size.
         */
        private Image img;
        ImagePanel(Image img) {
            this.img = img;
            // Non-opaque, so super.paintComponent does not fill the background over the image
            // drawn just before it.
            setOpaque(false);
        }

        @Override
        public void paintComponent(Graphics g) {
            // Drawn unscaled at the top-left corner; passing this as the observer repaints the
            // panel once more image data arrives.
            g.drawImage(img, 0, 0, this);
            super.paintComponent(g);
        }
        
        @Override
        public Dimension getPreferredSize() {
            // pack uses this size, so the dialog takes the logo's width and height.
            return new Dimension(img.getWidth(this), img.getHeight(this));
        }
    }

    private void initComponents() {
        backgroundPanel = new ImagePanel(companyLogo);
        contentPanel = new javax.swing.JPanel();
        versionLabel = new javax.swing.JLabel();
        editionLabel = new javax.swing.JLabel();
        urlLabel = new javax.swing.JLabel();
        // The hand cursor marks the label as clickable; the link itself is handled by the mouse
        // listener below.
        urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        buttonsPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        buildInfoLabel = new javax.swing.JLabel();

        // The app.url system property overrides the built-in address, and the click handler later
        // opens the same value.
        appUrl = System.getProperty("app.url");
        if (appUrl == null) {
            appUrl = "http://www.vendor.example";
        }
        
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        // The title follows app.name, for example "About AirView" when the property is unset.
        String appName = System.getProperty("app.name");
        if (appName == null) {
            appName = "AirView";
        }
        setTitle("About " + appName);
        setAlwaysOnTop(true);
        setIconImage(null);
        Font plainFont = new Font("Verdana", Font.PLAIN, 10);
        Font boldFont = new Font("Verdana", Font.BOLD, 10);
                
        backgroundPanel.setName("backgroundPanel");
        backgroundPanel.setLayout(new BorderLayout());

        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(backgroundPanel, BorderLayout.PAGE_START);

        contentPanel.setName("contentPanel");
        contentPanel.setOpaque(false);

        versionLabel.setFont(boldFont); // NOI18N
        versionLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // Minor version and release are added only when non-empty; for example app.version 2,
        // app.minorVersion 1 and app.release beta give "Version: 2.1 beta".
        versionLabel.setText("Version: " + System.getProperty("app.version")
            + ((!StringUtils.isEmpty(System.getProperty("app.minorVersion"))) ? "." + System.getProperty("app.minorVersion") : "")
            + ((!StringUtils.isEmpty(System.getProperty("app.release"))) ? " " + System.getProperty("app.release") : ""));
        versionLabel.setName("versionLabel"); // NOI18N
        versionLabel.setOpaque(false);
        versionLabel.setForeground(Color.WHITE);

        editionLabel.setFont(boldFont); // NOI18N
        editionLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        editionLabel.setText("Free Edition");
        editionLabel.setName("editionLabel"); // NOI18N
        editionLabel.setOpaque(false);
        editionLabel.setForeground(Color.WHITE);

        urlLabel.setFont(plainFont); // NOI18N
        urlLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // The HTML anchor only styles the text, since a JLabel does not follow links; the URL is
        // shown and opened as given.
        urlLabel.setText("<html><a color=white href='" + appUrl + "'>" + appUrl + "</a></html>");
        urlLabel.setName("urlLabel"); // NOI18N
        urlLabel.setOpaque(false);
        urlLabel.setForeground(Color.WHITE);
        
        urlLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // The browser launch runs as a later event on the event thread rather than inside
                // the click dispatch.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        urlLabelMouseClicked(evt);
                    }
                });
            }
        });

        buttonsPanel.setName("buttonsPanel"); // NOI18N
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.setOpaque(false);

        okButton.setText("Close");
        okButton.setName("okButton"); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        buttonsPanel.add(okButton);

        buildInfoLabel.setFont(plainFont); // NOI18N
        buildInfoLabel.setText("Build Info: " + Application.BUILD_INFO);
        buildInfoLabel.setName("buildInfoLabel"); // NOI18N
        buildInfoLabel.setOpaque(false);
        buildInfoLabel.setForeground(Color.WHITE);

        // Labels are inset 85 px from the left and share one centred column, and the buttons panel
        // spans the full width.
        javax.swing.GroupLayout contentPanelLayout = new javax.swing.GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addGap(85, 85, 85)
                .addGroup(contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(versionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                    .addComponent(editionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                    .addComponent(buildInfoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                    .addComponent(urlLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                )
            )
            .addComponent(buttonsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
        );
        // A 150 px gap sits above the version label, and the stretchable gap of at least 13 px
        // pushes the buttons to the bottom.
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addGap(150, 150, 150)
                .addComponent(versionLabel)
                .addGap(2,2,2)
                .addComponent(editionLabel)
                .addGap(2,2,2)
                .addComponent(buildInfoLabel)
                .addGap(25, 25, 25)
                .addComponent(urlLabel)
                .addGap(13, 13, Short.MAX_VALUE)
                .addComponent(buttonsPanel)
                .addGap(6, 6, 6)
            )
        );
        
        // contentPanel is transparent and added to the image panel, so its labels and button
        // appear over the logo.
        backgroundPanel.add(contentPanel, java.awt.BorderLayout.CENTER);
        setSize(companyLogo.getWidth(this) + 2, companyLogo.getHeight(this) - 2);

        setResizable(false);
        // pack resizes the window from the preferred sizes, which come from the logo via
        // ImagePanel.
        pack();
        // Centring comes after pack, so it uses the final window size.
        UiUtils.centerComponent(this);
    }

    /**
     * Close hides the dialog and then releases its window resources.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
    }
    /**
     * Opens appUrl in the system browser where the desktop supports browsing.
     */
    private void urlLabelMouseClicked(java.awt.event.MouseEvent evt) {
        // Both checks are needed, since a desktop may exist without supporting BROWSE; a malformed
        // URL or a failed launch is caught and logged as a warning.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(appUrl));
            } catch (Exception e) {
                LOGGER.warn("Unable to open " + appUrl + " in the browser: " + e.getMessage());
            }
        } else {
            LOGGER.info("The desktop cannot open " + appUrl + " in a browser.");
        }
    }
    
    private javax.swing.JLabel buildInfoLabel;
    private javax.swing.JPanel buttonsPanel;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JLabel editionLabel;
    private javax.swing.JPanel backgroundPanel;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel urlLabel;
    private javax.swing.JLabel versionLabel;
    /**
     * Set in initComponents and later read by the click handler.
     */
    private String appUrl;
    /**
     * Set only in the constructor; initComponents uses it for the background and the window size.
     */
    private Image companyLogo;
}
