package com.dorletia.eutelsatsatellitefinder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * La classe en charge du dessin de l'IGO sur la vue CameraPreviewActivity dans
 * l'activité CameraPreviewActivity
 */
class DrawAugmentedView extends View {
	long azimuth, elevation, polarisation;
	Paint paint;
	Paint paint2;
	Paint paint3;
	Paint paint4;
	Paint paint5;
	Paint paint6;
	Paint paint7;
	Paint paint8;
	final Bitmap sat;
	final Bitmap satellitepolafond;
	final Bitmap satellitepolafond2;
	final int heightAzimuthBar, widthElevationBar,
			rayonPolarisation;
	private boolean hasPola = true;
	private boolean isNewPola = false;
	private Bitmap antennaBitmap = null;
	private double angleOffset = 0;

	
	/**
	 * Le calcul est fait pour que 56° tiennent à l'écran pour l'azimuth, c'est la valeur
	 * qu'on désire pour l'élévation, afin d'afficher le calcul avec le même
	 * ratio taille de l'image/nb degrés
	 */
	final int NB_DEGREES_ON_SCREEN = 56;
	Rect dest;
	int CORRECTION_HEIGHT;
	double RAPPORTHAUTEURLNBIMAGE;
	// Android resources stuff
	private String mPackageName = null;
	private Resources mResources = null;

	static boolean first = true;

	/**
	 * Lors de la creation du DrawAugmentedView, on initialise les constantes
	 * et on récupère les tailles de l'écran pour le dessin
	 * 
	 * @param context
	 *            le context
	 */
	public DrawAugmentedView(Context context) {
		super(context);

		sat = BitmapFactory.decodeResource(getResources(),
				getResourceId("drawable", "kasat"));

		satellitepolafond = BitmapFactory.decodeResource(getResources(),
				getResourceId("drawable", "satellitepola"));
		satellitepolafond2 = BitmapFactory.decodeResource(getResources(),
				getResourceId("drawable", "satellitepola2"));

		heightAzimuthBar = 110;
		widthElevationBar = 70;
		rayonPolarisation = 100;
		dest = new Rect();
		CORRECTION_HEIGHT = 42;
		RAPPORTHAUTEURLNBIMAGE = 0.6228070175438597;// 355/570;

		paint6 = new Paint();
		paint6.setColor(Color.WHITE);
		paint6.setStrokeWidth(3);

		paint7 = new Paint();
		paint7.setColor(Color.WHITE);
		paint7.setStrokeWidth(2);

		paint8 = new Paint();
		paint8.setColor(Color.WHITE);
		paint8.setStrokeWidth(3);

		paint5 = new Paint();
		paint5.setColor(Color.RED);
		paint5.setStrokeWidth(6);

		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(6);

		paint2 = new Paint();
		paint2.setColor(Color.WHITE);
		paint2.setStrokeWidth(5);

		paint3 = new Paint();
		paint3.setColor(Color.WHITE);
		paint3.setStrokeWidth(2);

		paint4 = new Paint();
		paint4.setColor(Color.WHITE);
		paint4.setTextSize(28);
		paint4.setAntiAlias(true);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int widthdisplay = display.getWidth();
		int heightdisplay = display.getHeight();
		dest = new Rect(0, 0, widthdisplay, heightdisplay - CORRECTION_HEIGHT);

		setWillNotDraw(false);
	}

	/**
	 * Methode pour recuperer l'ID de la ressource donnee en parametres
	 * 
	 * @param pClass
	 *            le type de la ressource
	 * @param pName
	 *            la String representant la ressource
	 * @return l'ID de la ressource
	 */
	protected int getResourceId(String pClass, String pName) {
		if (mResources == null) {
			mResources = getContext().getResources();
		}
		if (mPackageName == null) {
			mPackageName = getContext().getPackageName();
		}

		return mResources.getIdentifier(pName, pClass, mPackageName);
	}

	/**
	 * Fixe l'azimuth, l'élévation et la polarisation visés par le DrawAugmentedView
	 * @param azimuth
	 *            l'azimuth du satellite
	 * @param elevation
	 *            l'élévation du satellite 
	 * @param polarisation 
	 *           the polarisation 
	 */
	public void setValues(long azimuth, long elevation, long polarisation) {
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.polarisation = polarisation;
	}

	/**
	 * Fixe l'azimuth et l'élévation visés par le DrawAugmentedView, sans polarisation
	 * @param azimuth
	 *            l'azimuth du satellite
	 * @param elevation
	 *            l'élévation du satellite
	 */
	public void setValues(long azimuth, long elevation) {
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.polarisation = 0L;
		this.hasPola = false;
	}

	public void setNewPola(String antenna, double angleOffset) {
		isNewPola = true;
		antennaBitmap = BitmapFactory.decodeResource(getResources(),
				getResourceId("drawable", antenna.toLowerCase()));
		this.angleOffset = angleOffset;
	}
	
	/**Rotate a bitmap
	 * @param source: the source
	 * @param angle: the angle
	 * */
	public static Bitmap RotateBitmap(Bitmap source, double angle)
    {
          // Builds a new bitmap rotated by angle degrees about its own centre, with filtering on.
          // The result is larger than the source unless the angle is a multiple of 90, so callers
          // that draw into a fixed Rect see it scaled down.
          Matrix matrix = new Matrix();
          matrix.postRotate((float) angle);
          return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

	/**
	 *Methode pour dessiner l'IGO, forme d'un cercle, d'une fleche et d'un satellite
	 *Le cercle devient vert quand on pointe dans la bonne direction, orange quand on est proche, et rouge quand on est loin du satellite
	 *Cette methode appelle d'autre methode qui permet de dessiner chaque partie de l'IGO
	 *Elle gerent en divers cas la symbolisation du satellite
	 *Elle calcule de diverse methode les angles necessaires
	 *Si les valeurs de l'accelerometre ou du champ magnetique sont absentes, on affiche rien
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		/*
		 * Si les valeurs des capteurs n'existent pas, on ne peut rien faire pour corriger l'affichage
		 * 
		 */
		if (first
				|| CameraPreviewActivity.accelerometerValues == null
				|| CameraPreviewActivity.accelerometerValues.length <= 0
				|| CameraPreviewActivity.magneticValues == null
				|| CameraPreviewActivity.magneticValues.length <= 0) {
			// The flag is static, so only the first draw of any instance in the process is
			// skipped. Later frames with missing sensor data also return, but leave the flag as it
			// is.
			first = false;
			return;
		}

		/*
		 *On dessine 
		 *
		 */
		// Les valeurs actuelles des différents capteurs
		final float[] valuesSensors = getSensorsCalculatedValues();

		// Elevation is computed before azimuth because azimuth flips by 180 degrees depending on
		// the sign of the elevation.
		final double elevationActuelle = calculElevationActuelle(valuesSensors,
				CameraPreviewActivity.accelerometerValues);

		final double azimuthActuel = calculAzimuthActuel(valuesSensors,
				elevationActuelle);

		final double polarisationActuel = calculPolarisationActuelle(
				valuesSensors, CameraPreviewActivity.accelerometerValues);

		// Returns {arrow angle in degrees, azimuth gap, doubled elevation gap}. Only the first
		// entry is converted to radians here; the other two stay in degrees.
		final double valeursAngle[] = calculAngle(elevation, elevationActuelle,
				azimuth, azimuthActuel);

		final double angle = Math.PI * valeursAngle[0] / 180;
		final double width = canvas.getWidth() / 2; // milieu
		final double height = canvas.getHeight() / 2; // milieu
		// Distance in degree units between the aim and the target, with elevation weighted twice.
		// For example, an azimuth gap of 3 and an elevation gap of 2 (doubled to 4) give 5, which
		// is under 8, so the green circle is drawn.
		final double rayon = Math.sqrt(valeursAngle[1] * valeursAngle[1]
				+ valeursAngle[2] * valeursAngle[2]);

		// The radii scale with the 355/570 image ratio: 250 × 0.6228 ≈ 155.7 and 200 × 0.6228 ≈
		// 124.6. With an antenna bitmap they become about 389.3 and 311.4.
		double debutCercle = 250 * RAPPORTHAUTEURLNBIMAGE;
		double finCercle = 200 * RAPPORTHAUTEURLNBIMAGE;

		// cercle agrandi pour l'affichage avec l'image de l'antenne
		if (isNewPola) {
			debutCercle *= 2.5;
			finCercle *= 2.5;
		}

		/*
		 * Si on est en mode polarisation
		 * On affiche le fond "satellitepola" ou "satellitepola2"
		 * On affiche la ligne verte qui représente le téléphone ainsi que les graduations
		 * On affiche la ligne rouge en fonction de la polarisation du satellite
		 *
		 */

		if (CameraPreviewActivity.isPolarisationView()) {
			// dessiner le fond
			canvas.drawBitmap(isNewPola ? satellitepolafond2 : satellitepolafond,
					null, dest, null);
			// The dial centre is not the canvas centre. It sits at 62.28 % of the height, minus
			// the same 42 px trimmed from the background rect, so that it lines up with the circle
			// in the background image.
			drawCircles(canvas, width, canvas.getHeight()
					* RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT,
					debutCercle, 9.0, Color.WHITE);
			
			
			final int NB_DEGREES_ON_DIAL = 360;
			final int step = 5;
			float fwidth = (float) width, fheight = (float) (canvas
					.getHeight() * RAPPORTHAUTEURLNBIMAGE - CORRECTION_HEIGHT);

			// The satellite's polarisation is shifted by 90 so that 0 points up on the dial, less
			// the antenna offset. It is then wrapped by one turn only, into the loop's 1..360
			// (0 becomes 360), which assumes the input stays within one turn of the range.
			int refPola = (int) (polarisation+90-angleOffset);

			if (refPola > 360)
				refPola -= 360;
			else if (refPola <= 0)
				refPola += 360;
			
			// i runs over 1..360 degrees counter-clockwise from the right, matching cos/sin with y
			// inverted. The red marker replaces the tick at refPola, and 5-degree ticks that are
			// not multiples of 45 run slightly outward to finCercle + 5.
			for (int i = 1; i <= NB_DEGREES_ON_DIAL; i++) {
				float fdebutmarqueurX = (float) (fwidth + (debutCercle - 5)
						* Math.cos(Math.PI * i / 180));
				float fdebutmarqueurY = (float) (fheight - (debutCercle - 5)
						* Math.sin(Math.PI * i / 180));

				if (i == refPola) {

					float ffinmarqueurX = (float) (fwidth + (finCercle - 20)
							* Math.cos(Math.PI * i / 180));
					float ffinmarqueurY = (float) (fheight - (finCercle - 20)
							* Math.sin(Math.PI * i / 180));
					canvas.drawLine(fdebutmarqueurX, fdebutmarqueurY,
							ffinmarqueurX, ffinmarqueurY, paint5);
				} else {
				

					// Multiples of 45 get the long inward tick; other multiples of 5 get the short
					// tick.
					if (i % step == 0) {
						if (i % 45 == 0) {

							float ffinmarqueurX = (float) (fwidth + (finCercle - 20)
									* Math.cos(Math.PI * i / 180));
							float ffinmarqueurY = (float) (fheight - (finCercle - 20)
									* Math.sin(Math.PI * i / 180));

							canvas.drawLine(fdebutmarqueurX, fdebutmarqueurY,
									ffinmarqueurX, ffinmarqueurY, paint8);
						} else {
							float ffinmarqueurX = (float) (fwidth + (finCercle + 5)
									* Math.cos(Math.PI * i / 180));
							float ffinmarqueurY = (float) (fheight - (finCercle + 5)
									* Math.sin(Math.PI * i / 180));

							canvas.drawLine(fdebutmarqueurX, fdebutmarqueurY,
									ffinmarqueurX, ffinmarqueurY, paint7);
						}
					}
				}
			}
			
			if(isNewPola)
			{
				// The antenna image is fitted to a square of side debutCercle centred on the dial
				// and rotated by angleOffset - polarisation. A new rotated bitmap is allocated on
				// every frame.
				final double polaWidth = debutCercle/2;
				Rect polaDest = new Rect((int)(fwidth - polaWidth), (int)(fheight - polaWidth), (int)(fwidth + polaWidth), (int)(fheight + polaWidth));
				final Bitmap rotatedBitmap = RotateBitmap(antennaBitmap, angleOffset - polarisation);
				canvas.drawBitmap(rotatedBitmap, null, polaDest, null);
				

				// In antenna mode the green line is fixed at 90 - angleOffset, the reference
				// orientation, rather than following the phone's roll.
				float	fdebutmarqueurX = (float) (fwidth + (debutCercle - 5)
						* Math.cos(Math.PI *(90- angleOffset) /180));
				float	fdebutmarqueurY = (float) (fheight - (debutCercle - 5)
						* Math.sin(Math.PI *(90- angleOffset) / 180));

				float	ffinmarqueurX = (float) (fwidth + (finCercle - 20)
							* Math.cos(Math.PI * (90- angleOffset) / 180));
				float	ffinmarqueurY = (float) (fheight - (finCercle - 20)
							* Math.sin(Math.PI * (90- angleOffset)/ 180));
					canvas.drawLine(fdebutmarqueurX, fdebutmarqueurY,
							ffinmarqueurX, ffinmarqueurY, paint);
				
				
			}
			else{

				// Without an antenna image the green line tracks the phone's roll, offset by 180
				// degrees so that it starts on the left side of the dial.
				float	fdebutmarqueurX = (float) (fwidth + (debutCercle - 5)
						* Math.cos(Math.PI *(180+ polarisationActuel) /180));
				float	fdebutmarqueurY = (float) (fheight - (debutCercle - 5)
						* Math.sin(Math.PI *(180+ polarisationActuel) / 180));

				float	ffinmarqueurX = (float) (fwidth + (finCercle - 20)
							* Math.cos(Math.PI * (180+ polarisationActuel) / 180));
				float	ffinmarqueurY = (float) (fheight - (finCercle - 20)
							* Math.sin(Math.PI * (180+ polarisationActuel)/ 180));
					canvas.drawLine(fdebutmarqueurX, fdebutmarqueurY,
							ffinmarqueurX, ffinmarqueurY, paint);
			}
		} 
		
		/*
		 * Si on est en mode visée
		 * On vérifie si la fleche se positionne dans le disque d'ecart de 8 degré
		 * 		Si la fleche se positionne dans le disque, on dessine le disque avec un satellite au milieu
		 * Si on est proche, on dessine un cercle orange, la fleche et le satellite
		 * Sinon on dessine un cercle rouge et la fleche, avec le satellite borné à l'écran
		 * */
		else {
			// Three zones, measured with the weighted distance: under 8 is green (on target), up
			// to (width - 25) / 3 is orange with the satellite at 3 px per unit, and beyond that
			// is red with the satellite pushed toward the screen edge.
			if (rayon < 8) {
				// Dessine le cercle
				drawCircles(canvas, width, height, width - 150, 8.0, Color.GREEN);
				drawSatellite(canvas, width, height);
			} else {
				if (3 * rayon <= width - 25) {
					final double rayoncalcul = 3 * rayon;
					final double x = rayoncalcul * Math.cos(angle) + width;
					final double y = -rayoncalcul * Math.sin(angle) + height;

					drawCircles(canvas, width, height, width - 70, 8.0,
							Color.rgb(255, 165, 0));
					drawArrow(canvas, width, height, width - 70, angle,
							Color.rgb(255, 165, 0));
					drawSatellite(canvas, x, y);
				} else {
					drawCircles(canvas, width, height, width - 120, 7.0, Color.RED);
					// The satellite is placed 120 px inside the edge distance that calculRayon
					// returns for this angle, which it takes in degrees.
					double rayoncalcul = calculRayon(canvas, valeursAngle[0]) - 120;

					double x = rayoncalcul * Math.cos(angle) + width;
					double y = -rayoncalcul * Math.sin(angle) + height;

					drawArrow(canvas, width, height, width - 120, angle, Color.RED);
					drawSatellite(canvas, x, y);
				}
			}

			// cadran pour l'azimuth
			drawAzimuthBar(canvas, azimuthActuel);

			// cadran pour l'elevation
			drawElevationBar(canvas, elevationActuelle);
		}

	}

	/**
	 * Methode permettant de récuperer les valeurs des capteurs
	 * @return le tableau possédant les valeurs
	 */
	private float[] getSensorsCalculatedValues() {

		// If getRotationMatrix fails (for example during free fall), the zero-filled array is
		// returned, so azimuth reads 0 for that frame.
		float[] values = new float[3];
		float[] R = new float[9];
		
		if (SensorManager.getRotationMatrix(R, null,
				CameraPreviewActivity.accelerometerValues,
				CameraPreviewActivity.magneticValues)) {
			values = SensorManager.getOrientation(R, values);
		}

		return values;
	}

	/**
	 * Methode permettant de dessiner la barre d'azimuth
	 * @param canvas: la view
	 * @param azimuthActuel: l'azimuth actuel
	 */
	private void drawAzimuthBar(Canvas canvas, double azimuthActuel) {

		// Each tick is 2 degrees, so 28 ticks cover 56 degrees. For example, a 1080 px canvas
		// gives stepx = 1080 / 28 = 38 with integer division, leaving 16 px unused on the right.
		final int stepx = canvas.getWidth() / (NB_DEGREES_ON_SCREEN / 2);
		// The window starts 28 degrees before the current azimuth, is wrapped into 0..359, and is
		// then moved up to an even degree so that the 2-degree ticks land on multiples of 10.
		int degreesBegin = (int) azimuthActuel - NB_DEGREES_ON_SCREEN / 2;
		int degreesActual;

		if (degreesBegin < 0)
			degreesActual = degreesBegin = 360 + degreesBegin;
		else
			degreesActual = degreesBegin;

		if (degreesBegin % 2 != 0)
			degreesActual = degreesBegin = degreesBegin + 1;

		for (int i = 0; i < NB_DEGREES_ON_SCREEN / 2; i++) {
			if (degreesActual % 10 == 0) {

				// Labels are offset one step to the left of their tick, plus 15 px.
				canvas.drawText(Integer.toString(degreesActual), (i - 1)
						* stepx + 15, canvas.getHeight()
						- (heightAzimuthBar - 5), paint4);

				canvas.drawLine(stepx * i, canvas.getHeight(), stepx * i,
						canvas.getHeight() - (heightAzimuthBar - 10), paint2);

			} else {

				canvas.drawLine(stepx * i, canvas.getHeight(), stepx * i,
						canvas.getHeight() - (heightAzimuthBar - 35), paint3);

			}

			// Keeps the label value within 0..359 while the bar crosses north.
			degreesActual += 2;
			if (degreesActual >= 360)
				degreesActual -= 360;
		}

		// Carré centrale rouge
		canvas.drawLine(canvas.getWidth() / 2 - 1, canvas.getHeight(),
				canvas.getWidth() / 2 - 1, canvas.getHeight()
						- (heightAzimuthBar - 10), paint5);

		// Methode pour dessiner la ligne verte
		drawAzimuthToReach(canvas, degreesBegin, azimuthActuel, azimuth, stepx);
	}

	/**
	 * Methode pour la bar d'élévation
	 * @param canvas: la view
	 * @param elevationActuelle: l'élévation actuel
	 */
	private void drawElevationBar(Canvas canvas, double elevationActuelle) {

		// Vertical pixels per 2-degree tick: the height minus 60 px and the azimuth bar, split
		// into 28 ticks.
		final int stepy = (canvas.getHeight() - 60 - heightAzimuthBar)
				/ (NB_DEGREES_ON_SCREEN / 2);
		// The start is rounded down to an even degree (toward zero for negative odd values,
		// because Java's % keeps the sign) and wrapped into -180..180.
		int degreesBegin = (int) (elevationActuelle - NB_DEGREES_ON_SCREEN * 0.5);

		if (degreesBegin % 2 != 0)
			degreesBegin -= 1;
		if (degreesBegin < -180)
			degreesBegin = degreesBegin + 360;
		if (degreesBegin > 180)
			degreesBegin = degreesBegin - 360;

		int degreesActual = degreesBegin;

		for (int i = 0; i < NB_DEGREES_ON_SCREEN / 2; i++) {
			if (degreesActual % 10 == 0) {
				canvas.drawText(Integer.toString(degreesActual), canvas
						.getWidth()
						- widthElevationBar - 40, stepy * i + 10, paint4);

				canvas.drawLine(
						canvas.getWidth(),
						stepy * i,
						canvas.getWidth() - 40,
						stepy * i, paint2);
			} else
				canvas.drawLine(canvas.getWidth(), stepy * i,
						canvas.getWidth() - 15, stepy * i, paint3);
			// Labels wrap from 180 back to -180 + (value - 180).
			degreesActual += 2;
			if (degreesActual > 180)
				degreesActual -= 360;
		}

		// Carré centrale rouge
		canvas.drawLine(canvas.getWidth(), (canvas.getHeight() - heightAzimuthBar) / 2 - 1,
				canvas.getWidth() - 60, (canvas.getHeight() - heightAzimuthBar) / 2 - 1,
				paint5);

		// Methode pour dessiner la ligne verte
		drawElevationToReach(canvas, degreesBegin, elevationActuelle,
				elevation, stepy);
	}

	/**
	 * Borne les points représentant le satellite pour qu'ils ne dépassent pas l'écran
	 * @param canvas: la view
	 * @param xposition: la position x du satellite
	 * @param yposition: la position y du satellite
	 */
	private void drawSatellite(Canvas canvas, double xposition, double yposition) {
		// Centres the bitmap on the point, then clamps it so that the whole image stays on the
		// canvas.
		int xi = (int) xposition - sat.getWidth() / 2;
		int yi = (int) yposition - sat.getHeight() / 2;

		if (xi < 0)
			xi = 0;
		else if (xi > canvas.getWidth() - sat.getWidth())
			xi = canvas.getWidth() - sat.getWidth();
		if (yi < 0)
			yi = 0;
		else if (yi > canvas.getHeight() - sat.getHeight())
			yi = canvas.getHeight() - sat.getHeight();

		canvas.drawBitmap(sat, xi, yi, null);
	}

	/**
	 * Dessine la ligne verte de l'azimuth à atteindre sur la barre du bas
	 * 
	 * @param canvas
	 *            le canvas
	 * @param beginDegrees
	 *            le degre de debut
	 * @param actualAzimuth
	 *            l'azimuth actuel
	 * @param azimuthToReach
	 *            azimuth a atteindre
	 * @param step
	 *            pas
	 */
	private void drawAzimuthToReach(Canvas canvas, int beginDegrees,
			double actualAzimuth, double azimuthToReach, int step) {
		// The range covers the 56 degrees of the 28 ticks of 2 degrees. The target is first taken
		// within half a turn of the bar's middle, so that a bar crossing north shows it; targets
		// outside the range are pinned to the left or right edge.
		int endDegrees = beginDegrees + NB_DEGREES_ON_SCREEN;
		int position;

		if (azimuthToReach < beginDegrees + NB_DEGREES_ON_SCREEN / 2 - 180)
			azimuthToReach += 360;
		else if (azimuthToReach > beginDegrees + NB_DEGREES_ON_SCREEN / 2 + 180)
			azimuthToReach -= 360;
		if (azimuthToReach < beginDegrees) {
			canvas.drawLine(0, canvas.getHeight(), 0, canvas.getHeight()
					- (heightAzimuthBar - 10), paint);
		} else if (azimuthToReach > endDegrees) {
			canvas.drawLine(canvas.getWidth(), canvas.getHeight(),
					canvas.getWidth(), canvas.getHeight() - (heightAzimuthBar - 10),
					paint);
		} else {
			// Pixel position: the degree offset is halved to get the tick index, truncated to an
			// int, and multiplied by step. It is then bumped to an even pixel. For example, an
			// offset of 13, with step 38, gives 6 × 38 = 228.
			position = (int) ((azimuthToReach - beginDegrees) / 2) * step;
			if (position % 2 != 0)
				position++;

			canvas.drawLine(position, canvas.getHeight(), position,
					canvas.getHeight() - (heightAzimuthBar - 10), paint);
		}
	}

	/**
	 * Dessine la ligne verte de l'élévation à atteindre sur la barre de droite
	 * 
	 * @param canvas
	 *            le canvas
	 * @param beginDegrees
	 *            le deger de debut
	 * @param actualElevation
	 *            l'élévation actuel
	 * @param elevationToReach
	 *            l'élévation a atteindre
	 * @param step
	 *            pas
	 */
	private void drawElevationToReach(Canvas canvas, int beginDegrees,
			double actualElevation, double elevationToReach, int step) {
		int endDegrees = beginDegrees + NB_DEGREES_ON_SCREEN;
		int position;

		// Off-range targets are pinned near the top (y = 10) or near the bottom (170 px above it).
		if (elevationToReach < beginDegrees) {
			canvas.drawLine(canvas.getWidth(), 10, canvas.getWidth()
					- 60, 10, paint);
		} else if (elevationToReach > endDegrees) {
			canvas.drawLine(canvas.getWidth(), canvas.getHeight() - 170,
					canvas.getWidth() - 60, canvas.getHeight()
							- 170, paint);
		} else {
			position = (int) (((elevationToReach - beginDegrees) / 2)) * step;
			if (position % 2 != 0)
				position++;

			canvas.drawLine(canvas.getWidth(), position, canvas.getWidth()
					- 60, position, paint);
		}
	}

	/**
	 * Methode qui calcule l'elevation actuelle du tel,
	 * @param orientation: se servant du calcul d'orientation du SensorManager
	 * @param mGravity: à retrouver a partir du mGravity
	 * 
	 * @return la valeur d'elevation en degre
	 */
	private double calculElevationActuelle(float[] orientation, float[] mGravity) {
		double mag = 0;
		double actualElevation;

		// The elevation is the angle between gravity and the device y axis, rounded to whole
		// degrees. Gravity (0, 9.81, 0) gives 0, and (0, 0, 9.81) gives 90, negated to -90 because
		// z is positive.
		mag = Math.sqrt(mGravity[0] * mGravity[0] + mGravity[1] * mGravity[1]
				+ mGravity[2] * mGravity[2]);

		actualElevation = Math.round(Math.acos(mGravity[1] / mag)
				* (180 / Math.PI));
		if (mGravity[2] > 0)
			actualElevation *= -1;

		return actualElevation;
	}

	/**
	 * Methode qui calcule la polarisation actuelle du tel,
	 * @param values: se servant du calcul d'orientation du SensorManager
	 * @param mGravity: à retrouver a partir du mGravity
	 * 
	 * @return la valeur de polarisation en degrés
	 */
	private double calculPolarisationActuelle(float[] values, float[] mGravity) {
		double mag = 0;
		double actualPolarisation;

		mag = Math.sqrt(mGravity[0] * mGravity[0] + mGravity[1] * mGravity[1]
				+ mGravity[2] * mGravity[2]);

		// Roll is the angle between gravity and the x axis, negated, with the sign flipped back
		// when y is negative. The result ranges from -180 to 180 in whole degrees.
		actualPolarisation = -1 * Math.round(Math.acos(mGravity[0] / mag)
				* (180 / Math.PI));
		if (mGravity[1] < 0)
			actualPolarisation *= -1;

		return actualPolarisation;
	}
	
	/**
	 * Methode qui calcule l'azimuth actuel du tel à partir des valeurs d'orientation
	 * @param values:  valeurs calculé
	 * @param elevationActuel: l'élévation actuelle
	 * 
	 * @return la valeur d'azimut en degre
	 */
	private double calculAzimuthActuel(float[] values,
			double elevationActuel) {
		// values[0] is the SensorManager azimuth in radians (-π..π). When elevation is at least 0,
		// it is turned 180 degrees into 0..359. Otherwise it can stay negative, down to -180.
		double azimuth = Math.toDegrees(values[0]);
		
		if (elevationActuel >= 0)
			azimuth = (180 + azimuth) % 360;

		return azimuth;
	}

	/**
	 * Methode permettant de dessiner un cercle
	 * 
	 * @param canvas
	 *            le canvas
	 * @param xcenter
	 *            la posX
	 * @param ycenter
	 *            la posY
	 * @param rayon
	 *            le radius
	 * @param w
	 *            strokewidth
	 * @param color
	 *            la couleur
	 */
	private void drawCircles(Canvas canvas, double xcenter, double ycenter,
			double rayon, double w, int color) {
		// A fresh Paint per call.
		Paint circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(color);
		circlePaint.setStrokeWidth((int) w);
		circlePaint.setAntiAlias(true);

		canvas.drawCircle((float) xcenter, (float) ycenter, (float) rayon,
				circlePaint);
	}

	/**
	 * Methode permettant de fixer une flèche
	 * 
	 * @param canvas
	 *            le canvas
	 * @param xcenter
	 *            position x centrer
	 * @param ycenter
	 *            position y centrer
	 * @param rayon
	 *            radius
	 * @param angle
	 *            angle fixe
	 * @param color
	 *            la couleur
	 */
	private void drawArrow(Canvas canvas, double xcenter, double ycenter,
			double rayon, double angle, int color) {
		// A filled kite. Its tip and both flanks (±0.3 rad) sit on the circle, and its back point
		// is 20 px further out, so it reads as an arrow pointing inward along the angle.
		float xhead = (float) (xcenter + rayon * Math.cos(angle));
		float yhead = (float) (ycenter - rayon * Math.sin(angle));
		float xqueue = (float) (xcenter + (rayon + 20) * Math.cos(angle));
		float yqueue = (float) (ycenter - (rayon + 20) * Math.sin(angle));
		float xtriangle1 = (float) (xcenter + rayon * Math.cos(angle - 0.3));
		float ytriangle1 = (float) (ycenter - rayon * Math.sin(angle - 0.3));
		float xtriangle2 = (float) (xcenter + (rayon) * Math.cos(angle + 0.3));
		float ytriangle2 = (float) (ycenter - (rayon) * Math.sin(angle + 0.3));

		Paint mPaint = new Paint();
		Path mPath = new Path();

		mPath.moveTo(xhead, yhead);
		mPath.lineTo(xtriangle1, ytriangle1);
		mPath.lineTo(xqueue, yqueue);
		mPath.lineTo(xtriangle2, ytriangle2);
		mPath.lineTo(xhead, yhead);

		mPaint.setStyle(Paint.Style.FILL);

		mPaint.setColor(color);

		canvas.drawPath(mPath, mPaint);
	}

	/**
	 * Methode permettant de calculer le radius en fonction de l'angle
	 * 
	 * @param canvas
	 *            le canvas
	 * @param drawAngle
	 *            l'angle devant être dessiné sur le canvas
	 */
	private double calculRayon(Canvas canvas, double drawAngle) {
		// Picks the canvas width or height depending on which sector drawAngle falls in, with
		// boundaries at 56/90/124/180/236/270/304/360. The chosen size is divided by the cosine of
		// the angle's distance from the nearest axis. Values outside 0..360 return 0.
		double Angl, rayoncalcul;

		double deg90 = Math.PI / 2;
		double deg180 = Math.PI;
		double deg270 = 3 * Math.PI / 2;
		double deg360 = 2 * Math.PI;

		Angl = (Math.PI * drawAngle) / 180;

		if ((drawAngle >= 0) && (drawAngle < 56))
			rayoncalcul = canvas.getWidth() / Math.cos(Angl);
		else if ((drawAngle >= 56) && (drawAngle < 90))
			rayoncalcul = canvas.getHeight()
					/ Math.cos(deg90 - Angl);
		else if ((drawAngle >= 90) && (drawAngle < 124))
			rayoncalcul = canvas.getHeight()
					/ Math.cos(Angl - deg90);
		else if ((drawAngle >= 124) && (drawAngle < 180))
			rayoncalcul = canvas.getWidth()
					/ Math.cos(deg180 - Angl);
		else if ((drawAngle >= 180) && (drawAngle < 236))
			rayoncalcul = canvas.getWidth()
					/ Math.cos(Angl - deg180);
		else if ((drawAngle >= 236) && (drawAngle < 270))
			rayoncalcul = canvas.getHeight()
					/ Math.cos(deg270 - Angl);
		else if ((drawAngle >= 270) && (drawAngle < 304))
			rayoncalcul = canvas.getHeight()
					/ Math.cos(Angl - deg270);
		else if ((drawAngle >= 304) && (drawAngle <= 360))
			rayoncalcul = canvas.getWidth()
					/ Math.cos(deg360 - Angl);
		else
			rayoncalcul = 0;

		return rayoncalcul;
	}

	/**
	 * Methode permettant de calculer l'angle que doit indiquer la fleche.
	 * L'écart d'élévation est doublé, l'écart d'azimuth est pris sur le plus court
	 * côté (modulo 360) ; selon que l'azimuth actuel se trouve d'un côté ou de
	 * l'autre de l'azimuth calculé, on utilise la fonction gauche ou droite
	 * 
	 * @param calcElev: l'élevation calculé
	 * @param actualElev: l'élevation actuel
	 * @param calcAzim: l'azimuth calculé
	 * @param actualAzim: l'azimuth actuel
	 * 
	 * @return le tableau contenant la valeur de l'angle et du desaxage d'azimuth et d'élevation
	 */
	private double[] calculAngle(double calcElev, double actualElev,
			double calcAzim, double actualAzim) {
		// Works out the azimuth gap on the shorter way around the circle, and the side the target
		// lies on. Targets to the right use the right-hand function, and targets to the left use
		// the left-hand one.
		double valeurs[] = new double[3];

		double deltaX, deltaY;

		double Angl;
		// The elevation gap is doubled so that the arrow and the on-target test weigh it twice as
		// much as azimuth.
		deltaY = 2 * (calcElev - actualElev);
		if (calcAzim < 180) {
			// Target azimuth in 0..179: if the current azimuth lies in the half-turn after it, the
			// target is to the left. Otherwise the gap is measured forward, adding 360 when
			// crossing north. For example, a target of 10 and a current azimuth of 350 give a gap
			// of 20 to the right.
			if ((calcAzim < actualAzim) && (actualAzim < 180 + calcAzim)) {
				deltaX = (actualAzim) - calcAzim;

				Angl = calculAngleSousFonctionGauche(deltaY, deltaX);
			} else {
				if (actualAzim >= 180 + calcAzim)
					deltaX = (calcAzim) - (actualAzim) + 360;
				else if (actualAzim <= (calcAzim))
					deltaX = (calcAzim) - (actualAzim);
				else
					deltaX = 0;

				Angl = calculAngleSousFonctionDroite(deltaY, deltaX);
			}
		} else {
			// Mirror case for a target azimuth of 180 or more. The half-turn before the target
			// means the target is to the right.
			if (((calcAzim - 180) < actualAzim)
					&& (actualAzim < (calcAzim))) {
				deltaX = (calcAzim) - (actualAzim);

				Angl = calculAngleSousFonctionDroite(deltaY, deltaX);
			} else {
				if (calcAzim <= actualAzim)
					deltaX = (actualAzim) - calcAzim;
				else if (actualAzim <= ((calcAzim) - 180))
					deltaX = (actualAzim) - calcAzim + 360;
				else
					deltaX = 0;

				Angl = calculAngleSousFonctionGauche(deltaY, deltaX);
			}
		}

		valeurs[0] = Angl;
		valeurs[1] = deltaX;
		valeurs[2] = deltaY;

		return valeurs;
	}

	/**
	 * Cette partie calcul l'angle a afficher quand le satellite est a droite,
	 * par quadrants de 45 degrés
	 * Si l'écart d'élevation est positif ou nul
	 * 		Si le delta d'azimuth n'est pas nul et que l'elevation divisé par le delta azim est inférieur ou égal a un
	 * 			On retourne 45 fois la division
	 * 		Sinon
	 * 			On retourne 90 moins 45 fois le delta azimuth divisé par l'élevation
	 *  Sinon
	 *  	Si le delta d'azimuth n'est pas nul et que le delta élevation divisé par le delta azimuth est supérieur ou égal a -1
	 *  		Retourne 360 - 45 fois (-1) fois le delta élevation divisé par le delta azimuth
	 *  	Sinon
	 *  		Retourne 270 + 45 fois delta azimuth sur -1 fois delta elevation
	 *
	 * @param deltaE: écart d'élevation
	 * @param deltaA: écart d'azimuth
	 * 
	 * @return l'angle calculé
	 */
	private double calculAngleSousFonctionDroite(double deltaE, double deltaA) {
		double angleResultat;

		// Approximates atan2 with a piecewise-linear mapping, 45 degrees per unit of ratio. Each
		// octant uses whichever ratio is at most 1. For example, deltaE = 10 and deltaA = 20 give
		// 22.5 (the exact value is 26.6). The result lies in 0..90 above the axis and 270..360
		// below it.
		if (deltaE >= 0) {
			if (deltaA != 0 && deltaE / deltaA <= 1) {
				angleResultat = 45 * (deltaE / deltaA);
			} else {
				angleResultat = 90 - (deltaA / deltaE) * 45;
			}
		} else {
			if (deltaA != 0 && deltaE / deltaA >= -1) {
				angleResultat = 360 - (-1 * (deltaE / deltaA)) * 45;
			} else {
				angleResultat = 270 + (deltaA / (-1 * deltaE)) * 45;
			}
		}

		return angleResultat;

	}

	/**
	 * Fonction à l'identique de droite mais quand le satellite est a gauche
	 * 
	 * @param deltaE
	 *            écart d'élevation
	 * @param deltaA
	 *            écart d'azimuth
	 * @return l'angle calculé
	 */
	private double calculAngleSousFonctionGauche(double deltaE, double deltaA) {
		double angleResultat;

		// Same mapping, mirrored about 90/270, so the result lies in 90..270 for a target on the
		// left.
		if (deltaE >= 0) {
			if (deltaA != 0 && deltaE / deltaA <= 1) {
				angleResultat = 180 - 45 * (deltaE / deltaA);
			} else {
				angleResultat = 90 + 45 * (deltaA / deltaE);
			}
		} else {
			if (deltaA != 0 && deltaE / deltaA >= -1) {
				angleResultat = 180 + -1 * (deltaE / deltaA) * 45;
			} else {
				angleResultat = 270 - (deltaA / (-1 * deltaE)) * 45;
			}
		}

		return angleResultat;

	}

}
