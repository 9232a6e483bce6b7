import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

// Somme de sinusoïdes

public class sommesinus extends JFrame implements ActionListener {

	// données
	double frequence = 440.0, duree = 1.0, // f en hz et durée en seconde, comme les champs
			pas, // pas entre chaque échantillon du son en radians
			harmoniques[], // coefficient des harmoniques
			phases[]; // phases en °
	// composants
	JButton ok, plus, moins, son, enregistrer;
	/**
	 * Opened again on every ok or son press, once the previous line is closed, with
	 * the 44100 Hz 16-bit mono format.
	 */
	static SourceDataLine auline; // sortie du son
	JTextField tfrequence, tduree, tharmoniques, tphases;
	dessin graphe;
	// divers
	int zoom = 1, // zoom du graphe xi=pixels*zoom
	nh = -1, // nombre d'harmoniques
	frequenceech = 44100; // nb d'échantillons / s
	/**
	 * sinusoides is indexed [sample][harmonic].
	 */
	short valechantillons[], // valeurs échantillonnées
			sinusoides[][]; // echantillonnage des sinusoïdes
	/**
	 * Converts phases from degrees to radians.
	 */
	double pis180 = Math.PI / 180; // pi sur 180

	// fenêtre principale
    String erreur;
    static final long serialVersionUID = 220902L;
	
	public sommesinus(String nomprogramme) {
		super(nomprogramme);
		// police par défaut
		setFont(new Font("sans-serif", Font.PLAIN, 10));
		setLayout(new BorderLayout());
		// barre de boutons
		JPanel pb;
		add(pb = new JPanel(), "North");
		pb.setBackground(Color.LIGHT_GRAY);
		pb.add(new JLabel("Fréquence :"));
		pb.add(tfrequence = new JTextField("440.0", 10));
		pb.add(new JLabel("Durée (en s) :"));
		pb.add(tduree = new JTextField("1.0", 10));
		pb.add(new JLabel("Amplitudes :"));
		pb.add(tharmoniques = new JTextField("0.6 0.4", 10));
		pb.add(new JLabel("Phases en ° :"));
		pb.add(tphases = new JTextField("0.0 0.0", 10));
		pb.add(plus = new JButton("+"));
		plus.addActionListener(this);
		pb.add(moins = new JButton("-"));
		moins.addActionListener(this);
		pb.add(ok = new JButton("ok"));
		ok.addActionListener(this);
		pb.add(son = new JButton("son"));
		son.addActionListener(this);
		pb.add(enregistrer = new JButton("enregistrer"));
		enregistrer.addActionListener(this);
		// panneau de dessin
		add(graphe = new dessin(), "Center");
		// initialisations
		enregistrer.setVisible(false);
	}

	// lecture des paramètres
	private double parametre(JTextField tf, double valeurdefaut) {
		double val = valeurdefaut; // en cas d'erreur de saisie
		try {
			val = Double.parseDouble(tf.getText());
		}
		// en cas de mauvais format en lecture
		catch (NumberFormatException nfe) {
		}
		// Only strictly positive input replaces the current value, otherwise the previous value is
		// kept and shown again in the field.
		if (val > 0.0)
			valeurdefaut = val;
		tf.setText(Double.toString(valeurdefaut));
		return valeurdefaut;
	}

	// toutes les actions
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == ok || ae.getSource() == son) {
			// récupérer et corriger les paramètres saisis si nécessaire
			frequence = parametre(tfrequence, frequence);
			duree = parametre(tduree, duree);
			StringTokenizer st = new StringTokenizer(tharmoniques.getText(),
					" ", false);
			nh = st.countTokens();
			// An empty amplitude field still yields one harmonic, with amplitude 0.0, so the
			// arrays below are never empty.
			if (nh == 0)
				nh = 1;
			harmoniques = new double[nh];
			String sval;
			int i = 0;
			while (st.hasMoreTokens()) {
				sval = st.nextToken();
				try {
					// i++ runs before parseDouble, so a bad token leaves 0.0 in its slot and the
					// following amplitudes keep their positions; "0.6 x 0.4" gives 0.6 0.0 0.4.
					harmoniques[i++] = Double.parseDouble(sval);
				} catch (NumberFormatException nfe) {
				}
			}
			sval = "";
			i = 0;
			while (i < harmoniques.length)
				sval += harmoniques[i++] + " ";
			tharmoniques.setText(sval);
			// les phases
			st = new StringTokenizer(tphases.getText(), " ", false);
			// Phases are sized on the amplitude count: missing phases stay 0.0 and extra tokens
			// are ignored by the i < nh guard.
			phases = new double[nh];
			i = 0;
			// pour éviter un plantage Java
			while (st.hasMoreTokens() && i < nh) {
				sval = st.nextToken();
				try {
					phases[i++] = Double.parseDouble(sval);
				} catch (NumberFormatException nfe) {
				}
			}
			sval = "";
			i = 0;
			while (i < phases.length)
				sval += phases[i++] + " ";
			tphases.setText(sval);

			// format du fichier
			AudioFormat audioformat = new AudioFormat(frequenceech, 16, 1, true,
					false);
			// 16 bits, mono, signé, little-endian
			// fermeture de la ligne précédente
			if (auline != null)
				auline.close();
			auline = null;
			// gestion des exceptions
			// flux de sortie
			DataLine.Info info = new DataLine.Info(SourceDataLine.class,
					audioformat);
			try {
				// ligne audio éventuelle avec le format désiré
				auline = (SourceDataLine) AudioSystem.getLine(info);
				auline.open(audioformat);
			}
			// si format inaccessible
			catch (LineUnavailableException lue) {
			}
			// autres exceptions
			catch (Exception e) {
			}
			// connecter la ligne audio aux entrées audio du haut-parleur
			if (auline != null)
				auline.start();

			// calcul des échantillons
			double t = 0.0; // variable de temps
			// Phase step per sample of the fundamental, e.g. 2π·440/44100 ≈ 0.0627 rad.
			pas = 2.0 * Math.PI * frequence / frequenceech;
			// Sample count, e.g. 1.0 s at 44100 Hz gives 44100 samples, 88200 bytes.
			int nbechantillons = (int) (frequenceech * duree);
			// tableau du type final pour la lecture
			valechantillons = new short[nbechantillons];
			sinusoides = new short[nbechantillons][harmoniques.length];
			// octets du son en little-endian pour la ligne audio
			byte echantbytes[] = new byte[2 * nbechantillons];
			// boucle sur tous les échantillons de durée
			for (int i1 = 0; i1 < nbechantillons; i1++) {
				double resultat = 0;
				// Harmonic order starts at 1, so the first amplitude is the fundamental and the
				// k-th is played at k times its angle.
				int rang = 1;
				for (int il = 0; il < harmoniques.length; il++) {
					// calcul de chaque sinusoïde
					double val = harmoniques[il]
							* Math.sin(rang * t + phases[il] * pis180);
					// calcul impératif de la valeur au pas t dans
					// les limites d'un short (16 bits signés)
					short valph = (short) (32768.0 * val);
					// Values from 1 up and below -1 are pinned to the short limits (32768 would wrap).
					if (val >= 1)
						valph = 32767;
					else if (val < -1)
						valph = -32768;
					sinusoides[i1][il] = valph;
					// The sum uses the unpinned values; the default amplitudes 0.6 and 0.4 peak at
					// 1.0 at most.
					resultat += val;
					rang++;
				}
				// ajout de toutes les sinusoïdes
				// calcul impératif de la valeur au pas t dans
				// les limites d'un short (16 bits signés)
				short val = (short) (32768.0 * resultat);
				if (resultat >= 1)
					val = 32767;
				else if (resultat < -1)
					val = -32768;
				// le tableau de valeurs sur 16 bits lisibles
				valechantillons[i1] = val;
				// incrémentation de la variable de temps
				t += pas;
				// stockage de la valeur sur 16 bits en tableau de 8 bits pour
				// flux encodé little ENDIAN: valeur constituée par les deux
				// octets du poids fort et du poids faible
				// octet de poids faible dans 2*i1
				echantbytes[2 * i1] = (byte) (255 & val);
				// octet de poids fort dans 2*i1+1
				echantbytes[2 * i1 + 1] = (byte) (val >> 8);
			}
			// dessin du signal et des sinusoïdes
			graphe.repaint();
			// écriture du son éventuellement
			if (ae.getSource() == son && auline != null)
				auline.write(echantbytes, 0, echantbytes.length);

		}
		// autres actions
		else if (ae.getSource() == plus && zoom < Integer.MAX_VALUE / 2) {
			// The bound keeps zoom from overflowing int; zoom is the number of samples skipped per
			// pixel column.
			zoom *= 2;
		} else if (ae.getSource() == moins && zoom > 1) {
			zoom /= 2;
		} else if (ae.getSource() == enregistrer) {
			FileDialog fichier = new FileDialog(new Frame(),
					"Enregistrer un fichier son .wav", FileDialog.SAVE);
			fichier.setFile("*.wav");
			fichier.setVisible(true);
			erreur = null;
			String nomdufichier = fichier.getFile();
			String nomderep = fichier.getDirectory();
			// libère le cadre du dialogue, et le dialogue avec lui
			fichier.getOwner().dispose();
			// ne rien écrire si aucun fichier n'a été choisi ou aucun son calculé
			if (nomdufichier != null && nomderep != null && valechantillons != null) {
				try {
					// ouvre le flux de sortie sur le fichier
					// si l'ouverture plante, cad
					// ( si fichier "*" ou fichier directory_name ou autres erreurs)
					// l'ouverture est impossible et il est alors sauté au catch
					FileOutputStream fs = new FileOutputStream(nomderep
							+ nomdufichier);
					ecrstr(fs, "RIFF");// chaîne de début de fichier
					// RIFF size counts everything after this field: 4 for "WAVE", 24 for the fmt
					// chunk and 8 for the data header, so 36 plus the data; 1 s gives 88236.
					ecriture4(fs, 36 + 2 * valechantillons.length); // longueur
																	// depuis ici
					ecrstr(fs, "WAVEfmt "); // identif fmt
					ecriture4(fs, 16); // lgr section fmt
					ecriture2(fs, (short) 1); // format PCM
					ecriture2(fs, (short) 1); // 1 canal
					ecriture4(fs, frequenceech);// le nb d'éléments par seconde est
												// donné en Hz
					// ici c'est la fréquence où les échantillons sont relevés i.e.
					// les éléments du tableau sont joués
					ecriture4(fs, frequenceech * 2);// frequenceech * octets/échantillon
					// Block align: one mono 16-bit sample is 2 bytes.
					ecriture2(fs, (short) 2); // octets/échantillon
					ecriture2(fs, (short) 16); // bits codage
					ecrstr(fs, "data");
					ecriture4(fs, 2 * valechantillons.length);
					// Samples are written from valechantillons, in the same little-endian order as
					// the bytes sent to the audio line.
					for (int i2 = 0; i2 < valechantillons.length; i2++)
						ecriture2(fs, valechantillons[i2]);
					fs.close();
				}
				// en cas d'impossibilité d'accès au fichier
				catch (IOException ioe) {
					erreur = "erreur : " + ioe + " " + nomderep + nomdufichier;
				} catch (SecurityException se) {
					erreur = "erreur : " + se;
				}
			}
		}
		graphe.repaint();
	}

	// écriture d'une chaîne de caractères
	private boolean ecrstr(FileOutputStream fs, String chaine) {
		try {
			fs.write(chaine.getBytes());
			return true;
		} catch (IOException ioe) {
			erreur = "problème d'écriture";
			return false;
		}
	}

	// écriture d'un entier sur deux octets stocké sous forme short en
	// little-endian
	private boolean ecriture2(FileOutputStream fs, short entierstocke) {
		try {
			// écriture de l'octet de poids faible en premier
			fs.write(entierstocke);
			// write keeps only the low 8 bits, so the arithmetic shift on a negative short still
			// yields the right high byte.
			fs.write(entierstocke >> 8);
			return true;
		} catch (IOException ioe) {
			erreur = "problème d'écriture";
			return false;
		}
	}

	// écriture d'un entier sur 4 octets stocké sous forme int en little-endian
	private boolean ecriture4(FileOutputStream fs, int entierstocke) {
		try {
			// écriture des 4 octets de poids croissant
			fs.write(entierstocke);
			fs.write(entierstocke >> 8);
			fs.write(entierstocke >> 16);
			fs.write(entierstocke >> 24);
			return true;
		} catch (IOException ioe) {
			erreur = "problème d'écriture";
			return false;
		}
	}

	// écriture d'un double sur 8 octets en little-endian
	private boolean ecrdouble(FileOutputStream fs, double doublestocke) {
		try {
			ByteBuffer byteBuffer = ByteBuffer.allocate(8);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putDouble(doublestocke);
			fs.write(byteBuffer.array());
			return true;
		} catch (IOException ioe) {
			erreur = "problème d'écriture";
			return false;
		}
	}

	// lecture d'un entier sur 2 octets en little-endian, rendu sous forme short
	private short lectureint2(FileInputStream fs) {
		try {
			// The low byte is read first; the cast back to short restores the sign of the
			// 16-bit value.
			return (short) (fs.read() + (fs.read() << 8));
		} catch (IOException ioe) {
			erreur = "problème de lecture";
			return 0;
		}
	}

	// début du programme principal
	public static void main(String[] args) {
		// dimensions de la fenêtre globale
		int widthf = 1200, heightf = 600;
		sommesinus fen = new sommesinus("sommesinus");
		// autorisation
		fen.enregistrer.setVisible(true);
		fen.setDefaultCloseOperation(EXIT_ON_CLOSE);
		fen.setSize(widthf, heightf);
		fen.setVisible(true);
	}

	// le dessin
	public class dessin extends Panel implements ActionListener {
	    static final long serialVersionUID = 220902L;
		int nhd = -1, nad = -1;
		Button lb[];
		boolean lboo[];

		// constructeur
		public dessin() {
			setBackground(Color.WHITE);
		}

		// dessin du signal et des sinusoïdes
		public void paint(Graphics g) {
			if (valechantillons != null) {
				int widthg = getWidth(), // dimensions de la fenêtre
				xid, yi3, xi3, y1i, px = 10, // origine en pixel
						py = 10, wg = widthg, // largeur du panneau graphique
						hg = getHeight(), hg1 = hg - py, hg2 = hg1 / 2;
				double py1 = hg2;
				// Buttons are rebuilt only when the harmonic count changes; lboo is new, so every
				// sinusoid starts hidden.
				if (nh != nhd) {
					for (int il = 0; il < nhd; il++) {
						removeAll();
						lb[il].removeActionListener(this);
					}
					nhd = nh;
					lb = new Button[nh];
					lboo = new boolean[nh];
					for (int il = 0; il < nh; il++) {
						add(lb[il] = new Button(Integer.toString(il)));
						lb[il].addActionListener(this);
						lb[il].setBackground(Color.WHITE);
					}
					validate();
				}
				// les différentes sinusoïdes sur fond blanc
				g.setColor(Color.BLUE);
				for (int il = 0; il < harmoniques.length; il++) {
					// lboo has nh entries, the same count as harmoniques, once the rebuild above
					// has run.
					if (lboo[il]) {
						xid = 0;
						y1i = (int) py1;
						for (xi3 = px; xi3 < wg; xi3++) {
							double echantillon;
							// Past the end of the sound a flat zero line is drawn.
							if (xid < valechantillons.length)
								echantillon = sinusoides[xid][il];
							else
								// pour les dessins éventuels au delà de la
								// fenêtre
								echantillon = 0.0;
							// Maps a sample to pixels: 0 lands on py1 (middle), 32767 near the
							// top, -32768 at 2·py1.
							yi3 = (int) (py1 * (1.0 - echantillon / 32768.0));
							g.drawLine(xi3 - 1, y1i, xi3, yi3);
							y1i = yi3;
							// variable de dessin
							xid += zoom;
						}
					}
				}
				// le signal
				g.setColor(Color.BLACK);
				// axe t
				g.drawLine(px, hg1 / 2, widthg, hg1 / 2);
				// axe des y
				g.drawLine(px, 0, px, hg1);
				xid = 0;
				y1i = (int) py1;
				for (xi3 = px; xi3 < wg; xi3++) {
					double echantillon;
					if (xid < valechantillons.length)
						echantillon = valechantillons[xid];
					else
						// pour les dessins éventuels au delà de la fenêtre
						echantillon = 0.0;
					yi3 = (int) (py1 * (1.0 - echantillon / 32768.0));
					g.drawLine(xi3 - 1, y1i, xi3, yi3);
					y1i = yi3;
					// variable de dessin
					xid += zoom;
				}
				// signal
				String signal = "f(t) = ";
				// inh = 2(k+1) prints the k-th term as inh·¶·f·t; the phase is printed in
				// multiples of ¶, e.g. 90° becomes 0.5.
				for (int il = 0, inh = 2; il < harmoniques.length; inh += 2, il++) {
					if (il > 0)
						signal += " + ";
					signal += (harmoniques[il] + " sin (" + inh + " ¶ f t + "
							+ (phases[il] / 180) + " ¶)");
				}
				g.drawString(signal, px, hg - 1);
				// erreur d'enregistrement éventuelle, en rouge au-dessus
				if (erreur != null) {
					g.setColor(Color.RED);
					g.drawString(erreur, px, hg - 1 - g.getFontMetrics().getHeight());
				}
			}
		}

		// les boutons
		public void actionPerformed(ActionEvent ae) {
			// Only the harmonic buttons are registered on this listener, so the cast holds.
			Button but = (Button) ae.getSource();
			for (int i = 0; i < lb.length; i++) {
				if (but == lb[i])
					lboo[i] = !lboo[i];
				// Every button is recoloured on each click to match its lboo state.
				if (lboo[i])
					lb[i].setBackground(Color.BLUE);
				else
					lb[i].setBackground(Color.WHITE);
			}
			repaint();
		}
	}

}
