/*
 * JUnit tests that build the sommesinus window on the Swing event thread and drive it the way a
 * user would. Each test enters frequency, duration, harmonic amplitudes and phases, then clicks
 * ok. It then checks the text fields and the sample arrays, paints the graph panel into an image
 * to count pixels of one colour, and operates the AWT file dialog to check the WAV file written.
 * The shared field fen is set by fenetre(), so ok, image and enregistrer need that call first, and
 * @After disposes every frame between tests.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.sound.sampled.SourceDataLine;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Tests des actions de la fenêtre, montée comme dans main()
public class sommesinusTest {

	/**
	 * Each test gets a fresh empty directory, so enregistrer can count the files it holds.
	 */
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();
	sommesinus fen;

	@After
	public void fermer() {
		// Disposing every frame matters because demarrage picks the first showing frame, which
		// must be the one its own main() call opened.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	// fenêtre comme main() la monte
	void fenetre() throws Exception {
		// The window is built and shown in one blocking task on the event thread, at a fixed
		// 1200×600, so the panel has a stable size for pixel checks.
		SwingUtilities.invokeAndWait(() -> {
			fen = new sommesinus("sommesinus");
			fen.enregistrer.setVisible(true);
			fen.setSize(1200, 600);
			fen.setVisible(true);
		});
	}

	void clic(AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(() -> b.doClick());
	}

	void clic(Button b) throws Exception {
		// AWT Button has no doClick, so an ActionEvent carrying the button's action command is
		// dispatched to it directly.
		SwingUtilities.invokeAndWait(
				() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
	}

	// saisie puis ok
	void ok(String f, String d, String a, String p) throws Exception {
		// The fields are filled and ok is clicked in one event-thread task, so no other event can
		// run between them.
		SwingUtilities.invokeAndWait(() -> {
			fen.tfrequence.setText(f);
			fen.tduree.setText(d);
			fen.tharmoniques.setText(a);
			fen.tphases.setText(p);
			fen.ok.doClick();
		});
	}

	// le panneau de dessin peint dans une image
	BufferedImage image() throws Exception {
		// The panel must already be laid out, because a zero width or height makes BufferedImage
		// throw. The image is filled white first because TYPE_INT_RGB starts black, which would be
		// counted as curve.
		BufferedImage im = new BufferedImage(fen.graphe.getWidth(), fen.graphe.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics g = im.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, im.getWidth(), im.getHeight());
			fen.graphe.paint(g);
		});
		return im;
	}

	// pixels d'une couleur entre y0 et y1, hors de l'axe des y
	int pixels(BufferedImage im, Color c, int y0, int y1) {
		// The range [y0, y1) is half-open. Only exact RGB matches count, and x starts at 12 to
		// skip the y axis.
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = 12; x < im.getWidth(); x++)
				if (im.getRGB(x, y) == c.getRGB())
					n++;
		return n;
	}

	@Test
	public void demarrage() throws Exception {
		sommesinus.main(new String[0]);
		sommesinus f = (sommesinus) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing)
				.findFirst().get();
		assertEquals("sommesinus", f.getTitle());
		assertEquals("440.0 1.0 0.6 0.4 0.0 0.0", f.tfrequence.getText() + " " + f.tduree.getText()
				+ " " + f.tharmoniques.getText() + " " + f.tphases.getText());
		for (AbstractButton b : new AbstractButton[] { f.ok, f.plus, f.moins, f.son, f.enregistrer })
			assertTrue(b.getText(), b.isShowing());
	}

	@Test
	public void ok() throws Exception {
		fenetre();
		// erreur au premier appui : les valeurs affichées au départ
		ok("", "abc", "0.6 0.4", "0 0");
		assertEquals("440.0 1.0", fen.tfrequence.getText() + " " + fen.tduree.getText());
		assertEquals(44100, fen.valechantillons.length);
		ok("100", "0.5", "0.5 0.25 0.125", "30 0 -90");
		assertEquals("100.0 0.5 0.5 0.25 0.125 30.0 0.0 -90.0 ", fen.tfrequence.getText() + " "
				+ fen.tduree.getText() + " " + fen.tharmoniques.getText() + fen.tphases.getText());
		assertEquals(22050, fen.valechantillons.length);
		double[] a = { 0.5, 0.25, 0.125 }, p = { 30, 0, -90 };
		for (int i = 0; i < 22050; i++) {
			double s = 0;
			for (int k = 0; k < 3; k++)
				s += a[k] * Math.sin((k + 1) * 2 * Math.PI * 100 * i / 44100 + p[k] * Math.PI / 180);
			assertEquals(32768 * s, fen.valechantillons[i], 1.01);
		}
		BufferedImage im = image();
		// Black must appear in the band from the top down to 20 pixels above this midpoint, so the
		// curve reaches upward.
		int milieu = (fen.graphe.getHeight() - 10) / 2;
		assertTrue(pixels(im, Color.BLACK, 0, milieu - 20) > 0);
		// erreurs de saisie : valeur précédente, harmonique 0.0, place gardée
		ok("abc", "-2", "", "");
		assertEquals("100.0 0.5 0.0 ", fen.tfrequence.getText() + " " + fen.tduree.getText() + " "
				+ fen.tharmoniques.getText());
		// A frequency of 0 is also rejected. A bad harmonic becomes 0.0 in its own place, so the
		// others keep their order.
		ok("0", "x", "0.6 x 0.4", "");
		assertEquals("100.0 0.5 0.6 0.0 0.4 ", fen.tfrequence.getText() + " " + fen.tduree.getText()
				+ " " + fen.tharmoniques.getText());
		// 1.0 donne le haut de l'échelle, pour une sinusoïde comme pour la somme
		ok("440", "1", "1", "90");
		assertEquals(32767, fen.sinusoides[0][0]);
		ok("440", "1", "0.5 0.5", "90 90");
		assertEquals(32767, fen.valechantillons[0]);
	}

	@Test
	public void boutonsNumerotes() throws Exception {
		fenetre();
		ok("440", "1", "0.6 0.4", "0 0");
		// The panel is painted before lb is read, here and again after four harmonics are entered.
		image();
		assertEquals(2, fen.graphe.lb.length);
		assertEquals(0, pixels(image(), Color.BLUE, 0, fen.graphe.getHeight()));
		Button b = fen.graphe.lb[1];
		// One click on the second numbered button turns it blue and adds blue pixels, and a second
		// click undoes both.
		clic(b);
		assertEquals(Color.BLUE, b.getBackground());
		assertTrue(pixels(image(), Color.BLUE, 0, fen.graphe.getHeight()) > 0);
		clic(b);
		assertEquals(Color.WHITE, b.getBackground());
		assertEquals(0, pixels(image(), Color.BLUE, 0, fen.graphe.getHeight()));
		ok("440", "1", "0.4 0.3 0.2 0.1", "");
		image();
		assertEquals(4, fen.graphe.lb.length);
	}

	@Test
	public void zoom() throws Exception {
		fenetre();
		ok("440", "1", "0.6 0.4", "0 0");
		// Going from 1 to 4 in two steps shows that plus doubles the zoom and moins halves it.
		clic(fen.moins);
		assertEquals(1, fen.zoom);
		// Each image() call makes a new image, so this backing array stays as it was.
		int[] avant = ((DataBufferInt) image().getRaster().getDataBuffer()).getData();
		clic(fen.plus);
		clic(fen.plus);
		assertEquals(4, fen.zoom);
		assertFalse(Arrays.equals(avant, ((DataBufferInt) image().getRaster().getDataBuffer()).getData()));
		clic(fen.moins);
		assertEquals(2, fen.zoom);
	}

	// enregistrer, puis le dialogue de fichier d'AWT rempli et validé (bouton 0) ou annulé (2)
	void enregistrer(String rep, String fichier, int bouton) throws Exception {
		// The click runs later on the event thread because the modal dialog blocks it until
		// closed. The test thread meanwhile polls every 100 ms until a showing FileDialog appears.
		FutureTask<Object> fin = new FutureTask<>(() -> fen.enregistrer.doClick(), null);
		SwingUtilities.invokeLater(fin);
		FileDialog d = null;
		while (d == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof FileDialog && w.isShowing())
					d = (FileDialog) w;
		}
		FileDialog dialogue = d;
		SwingUtilities.invokeAndWait(() -> {
			dialogue.setDirectory(rep);
			dialogue.setFile(fichier);
		});
		// The button is taken from the dialog's last child container by index. fin.get() then
		// waits for the click handler to return and rethrows its failure.
		clic((Button) ((Container) d.getComponent(d.getComponentCount() - 1)).getComponent(bouton));
		fin.get();
	}

	@Test
	public void enregistrer() throws Exception {
		fenetre();
		ok("440", "0.1", "0.6 0.4", "0 45");
		String rep = dossier.getRoot() + File.separator;
		enregistrer(rep, "annule.wav", 2);
		assertEquals(0, dossier.getRoot().list().length);
		// échec : rien n'est écrit, le message s'affiche en rouge au-dessus de la formule
		dossier.newFolder("dossier.wav");
		enregistrer(rep, "dossier.wav", 0);
		assertEquals(1, dossier.getRoot().list().length);
		int h = fen.graphe.getHeight();
		assertTrue(pixels(image(), Color.RED, h - 30, h - 12) > 0);
		enregistrer(rep, "son.wav", 0);
		assertEquals(0, pixels(image(), Color.RED, 0, h));
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(rep, "son.wav").toPath()))
				.order(ByteOrder.LITTLE_ENDIAN);
		int n = fen.valechantillons.length;
		// The file is a 44-byte header plus two bytes per 16-bit sample, and the RIFF size field
		// excludes the first 8 bytes.
		assertEquals(44 + 2 * n, b.limit());
		byte[] id = new byte[4];
		b.get(id);
		assertEquals("RIFF", new String(id));
		assertEquals(36 + 2 * n, b.getInt());
		id = new byte[8];
		b.get(id);
		assertEquals("WAVEfmt ", new String(id));
		// The fmt chunk reads PCM (1), mono, 44100 Hz, byte rate 44100·2 = 88200, block align 2
		// and 16 bits.
		assertEquals(16, b.getInt());
		assertEquals(1, b.getShort());
		assertEquals(1, b.getShort());
		assertEquals(44100, b.getInt());
		assertEquals(88200, b.getInt());
		assertEquals(2, b.getShort());
		assertEquals(16, b.getShort());
		assertEquals(0x61746164, b.getInt()); // "data"
		assertEquals(2 * n, b.getInt());
		for (int i = 0; i < n; i++)
			assertEquals(fen.valechantillons[i], b.getShort());
	}

	@Test
	public void son() throws Exception {
		fenetre();
		// The file is deleted first so that only bytes written during this test are read.
		File brut = new File("target/son.raw");
		brut.delete();
		ok("440", "1.5", "0.6 0.4", "0 0");
		// la ligne ouverte par ok est fermée par le son suivant
		SourceDataLine ligne = sommesinus.auline;
		clic(fen.son);
		assertFalse(ligne.isOpen());
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(brut.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// At least 44100 bytes means 22050 samples, and each one must equal the array in order.
		assertTrue(b.limit() >= 44100);
		for (int i = 0; i < b.limit() / 2; i++)
			assertEquals("échantillon " + i, fen.valechantillons[i], b.getShort());
	}
}
