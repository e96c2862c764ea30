/*
 * Computes one distance number from a Mix by comparing, gene by gene, count scaled by Atotal
 * against alt scaled by Btotal. The metric code picks the formula, and any code outside CHI to MAN
 * returns 0. getDist can change the Mix it is given, because it replaces totals that are both zero
 * or negative.
 */
package tb3d;

import java.util.Enumeration;

import tb3d.tb3d_controls.Gene;
import tb3d.tb3d_controls.Mix;

class tb3d_stat {
static public final int CHI = 1;
static public final int CORR = 2;
static public final int EUC = 3;
static public final int PRSUC = 4;
static public final int MAN = 5;
// calculates distance between two mixes
static public double getDist(Mix M, int Metric) {
double dist = 0;
Enumeration m = M.genes.elements();
// Both totals are set to 100000 in the Mix itself, so that the divisions below stay finite. The
// new values remain in the Mix for later calls.
if(M.Atotal <=0 && M.Btotal <=0) {
M.Atotal = 100000; 
M.Btotal = 100000;
}
switch (Metric) {
//------------ Chi
	case (CHI): {
		int sim = 0;
		while(m.hasMoreElements()) {
			Gene current = (Gene)m.nextElement();
			double chi = (current.count/M.Atotal-current.alt/M.Btotal)*(current.count/M.Atotal-current.alt/M.Btotal)/(((current.count/M.Atotal+current.alt/M.Btotal)/2)*(1-(current.count/M.Atotal+current.alt/M.Btotal)/2)*(1.0/M.Atotal+1.0/M.Btotal));
			// Genes whose statistic exceeds the threshold add to dist, and the rest add to sim.
			// The result is the ratio of the two: with 3 genes, 2 above the threshold and 1 below,
			// dist = 2 / 1 = 2.
			if(chi >3.841) dist++; else {sim++;}
		}
		// If every gene is above the threshold, dividing by 1 leaves dist equal to the number of
		// differing genes.
		if(sim == 0) sim = 1;
		dist /= sim;
	break; }
//--------------- Correlation
	case (CORR): {
double top1 = 0;
double top2 = 0;
double top3 = 0;
double sum1 = 0;
double sum2 = 0;
			while(m.hasMoreElements()) {
			Gene current = (Gene)m.nextElement();
			top1 += current.count/M.Atotal*current.alt/M.Btotal;
			top2 += current.count/M.Atotal;
			top3 += current.alt/M.Btotal;
			sum1 += (current.count/M.Atotal)*(current.count/M.Atotal);
			sum2 += (current.alt/M.Btotal)*(current.alt/M.Btotal);
			}
	dist = Math.sqrt((sum1 - (top2*top2/M.genes.size()))*(sum2 - (top3*top3/M.genes.size())))/(top1 - (top2*top3/M.genes.size()));
	// The ratio is squared, so the sign of the denominator does not affect the result.
	dist = dist*dist;
	break;
       }
//----------------Euclidian
	case (EUC): {
			while(m.hasMoreElements()) {
			Gene current = (Gene)m.nextElement();
			dist += (current.count/M.Atotal-current.alt/M.Btotal)*(current.count/M.Atotal-current.alt/M.Btotal);
			}
	dist = Math.sqrt(dist);
	break;
       }
//-----------------Pearson SUC
	case (PRSUC): {
double topp1 = 0;
double topp2 = 0;
double topp3 = 0;
double summ1 = 0;
double summ2 = 0;
			while(m.hasMoreElements()) {
			Gene current = (Gene)m.nextElement();
			topp1 += current.count/M.Atotal*current.alt/M.Btotal;
			topp2 += current.count/M.Atotal;
			topp3 += current.alt/M.Btotal;
			summ1 += (current.count/M.Atotal)*(current.count/M.Atotal);
			summ2 += (current.alt/M.Btotal)*(current.alt/M.Btotal);
			}
	// Unlike CORR, the numerator uses the raw sums of squares, with no mean correction.
	dist = Math.sqrt(summ1*summ2)/(topp1 - (topp2*topp3/M.genes.size()));
	dist = dist*dist;
	break;
       }
//-----------------Manhattan 
	case (MAN): {
			while(m.hasMoreElements()) {
			Gene current = (Gene)m.nextElement();
			// The absolute differences are summed with no square root, so the result grows
			// linearly with each gene's gap.
			dist += Math.abs(current.count/M.Atotal-current.alt/M.Btotal);
			}
	break;
       }
		default:
		break;
	}
	return dist;
}
}
