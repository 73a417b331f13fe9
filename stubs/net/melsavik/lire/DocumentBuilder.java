/*
 * Stand-in for the image-retrieval library's full DocumentBuilder: it decodes an image and stores
 * its descriptors, computed by the served net.semanticmetadata.lire classes, as binary fields.
 */
package net.melsavik.lire;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.melsavik.lire.utils.SerializationUtils;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class DocumentBuilder {
  /**
   * CEDD and Tamura take one byte per value, FCTH and Gabor the SerializationUtils form of their
   * values. The identifier is not stored.
   */
  public Document createDocument(InputStream image, String identifier) throws IOException {
    BufferedImage img = ImageIO.read(image);
    if (img == null) {
      throw new IOException("Cannot decode image " + identifier);
    }
    net.semanticmetadata.lire.imageanalysis.CEDD cedd = new net.semanticmetadata.lire.imageanalysis.CEDD();
    net.semanticmetadata.lire.imageanalysis.FCTH fcth = new net.semanticmetadata.lire.imageanalysis.FCTH();
    net.semanticmetadata.lire.imageanalysis.Gabor gabor = new net.semanticmetadata.lire.imageanalysis.Gabor();
    net.semanticmetadata.lire.imageanalysis.Tamura tamura = new net.semanticmetadata.lire.imageanalysis.Tamura();
    cedd.extract(img);
    fcth.extract(img);
    gabor.extract(img);
    tamura.extract(img);
    Document doc = new Document();
    doc.add(new Field("featureCEDD", toBytes(cedd.getDoubleHistogram())));
    doc.add(new Field("featureFCTH", SerializationUtils.toByteArray(fcth.getDoubleHistogram())));
    doc.add(new Field("featureGabor", SerializationUtils.toByteArray(gabor.getDoubleHistogram())));
    doc.add(new Field("featureTAMURA", toBytes(tamura.getDoubleHistogram())));
    return doc;
  }

  private static byte[] toBytes(double[] values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++)
      bytes[i] = (byte) values[i];
    return bytes;
  }
}
