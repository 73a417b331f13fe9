/*
 * Represents one image as a UUID, a source location and up to four image descriptors, and converts
 * it between stored forms. initializeImageFromURL loads it from a web URL through a temporary
 * download, a serialized .iis metadata file, a .json file holding CEDD values, or an image file
 * decoded by the imported document builder into CEDD, FCTH, Gabor and Tamura fields.
 * saveImageMetaDataToFile writes the .iis form through writeObject, and readObject reads it back
 * in the same field order. The extractor field decides which single descriptor vector is written,
 * and on reading it is rebuilt from the stored descriptor name.
 */
package de.talletra.lsh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.UUID;

import net.melsavik.lire.DocumentBuilder;
import net.melsavik.lire.DocumentBuilderFactory;
import net.melsavik.lire.imageanalysis.CEDD;
import net.melsavik.lire.imageanalysis.FCTH;
import net.melsavik.lire.imageanalysis.Gabor;
import net.melsavik.lire.imageanalysis.Tamura;
import net.melsavik.lire.utils.SerializationUtils;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;

public class ImageInImageSpace implements Serializable {
	/**
	 * The UUID is the identity used by equals and hashCode; image and .json input get a random
	 * one, while .iis input restores the stored one.
	 */
	UUID uuid = null;
	String url = null;
	CEDD ceddDescriptor = null;
	FCTH fcthDescriptor = null;
	Gabor gaborDescriptor = null;
	Tamura tamuraDescriptor = null;
	/**
	 * Decides which descriptor writeObject stores; it must come from setExtractor or readObject
	 * before saving.
	 */
	LSHFeatureVectorExtractor extractor = null;

	public ImageInImageSpace()
	{
	}

	public String getURL()
	{
		return url;
	}
	
	public UUID getUUID()
	{
		return uuid;
	}

	/**
	 * Two images are the same image when they carry the same UUID, so an image that a storage
	 * mapper hands back as a new object still matches itself.
	 */
	@Override
	public boolean equals(Object other)
	{
		return this == other || (other instanceof ImageInImageSpace && uuid != null && uuid.equals(((ImageInImageSpace) other).uuid));
	}

	@Override
	public int hashCode()
	{
		// A null UUID hashes to 0, which agrees with equals because an image without a UUID only
		// equals itself.
		return uuid == null ? 0 : uuid.hashCode();
	}

	public void setExtractor(LSHFeatureVectorExtractor myExtractor)
	{
		extractor = myExtractor;
	}
	
	private void initializeImageFromFileSystem(String fileName) throws IOException {
		if (fileName.endsWith(".iis"))
		{
			// Only UUID, String and double[] ("[D") may be resolved from the stream; any other
			// class name throws InvalidClassException, which leaves this method as an IOException.
			ObjectInputStream is = new ObjectInputStream(new FileInputStream(fileName)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals("java.util.UUID") && !name.equals("java.lang.String") && !name.equals("[D")) {
						throw new InvalidClassException(name, "Unexpected class in image metadata file");
					}
					return super.resolveClass(desc);
				}
			};
			try {
				// readObject overwrites uuid and url with the stored values, so after an .iis load
				// url names the image that was originally recorded, not the .iis path.
				readObject(is);
			} catch (ClassNotFoundException e) {
		
			}
			is.close();
		} else if (fileName.endsWith(".json")) {
			// A fresh random UUID is drawn on every load, so reading the same .json file twice
			// gives two images that are not equal.
			uuid = UUID.randomUUID();
			BufferedReader reader = new BufferedReader( new FileReader (fileName));
		    String line = null;
		    StringBuilder stringBuilder = new StringBuilder();
		    String ls = System.getProperty("line.separator");

		    while( ( line = reader.readLine() ) != null ) {
		        stringBuilder.append( line );
		        stringBuilder.append( ls );
		    }
		    reader.close();

		    String fileString = stringBuilder.toString();
		    if (fileString.indexOf("CEDD") >= 0) {
		    	// Reading starts seven characters after the first "CEDD" and stops at the next
		    	// "]"; if no "]" follows, indexOf returns -1 and substring throws.
		    	String ceddString = fileString.substring(fileString.indexOf("CEDD")+7);
		    	ceddString = ceddString.substring(0, ceddString.indexOf("]"));
		    	String ceddValues[] = ceddString.split(",");
		    	ceddDescriptor = new CEDD();
		    	
		    	double[] featureVector = new double[ceddValues.length];
				for (int i = 0; i < ceddValues.length; i++)
					featureVector[i] = Double.parseDouble(ceddValues[i]);
		    	
		    	byte[] featureVectorByte = new byte[featureVector.length];
		    	for (int i = 0; i < featureVector.length; i++)
		    		featureVectorByte[i] = (byte)featureVector[i];
		    	ceddDescriptor.setByteArrayRepresentation(featureVectorByte);
		    }
		} else {
			uuid = UUID.randomUUID();
	
			DocumentBuilder builder = DocumentBuilderFactory.getFullDocumentBuilder();
	        FileInputStream imageStream = new FileInputStream(fileName);
	        // The url field is passed as the document's identifier, so for a downloaded image it
	        // is the original web URL and not the temporary path.
	        Document doc = builder.createDocument(imageStream, url);
	        imageStream.close();
	        List<Fieldable> fields = doc.getFields();
	        for (Fieldable f : fields)
	        {
	        	// Fields with other names are ignored, and any descriptor the document lacks stays
	        	// null, so its getter returns null.
	        	switch (f.name())
	        	{
	        		case ("featureCEDD") :
	        		{
	        			ceddDescriptor = new CEDD();
	        			ceddDescriptor.setByteArrayRepresentation(f.getBinaryValue());
	        			break;
	        		}
	        		case ("featureFCTH") :
	        		{
	        			fcthDescriptor = new FCTH();
	        			fcthDescriptor.setByteArrayRepresentation(f.getBinaryValue());
	        			break;
	        		}
	        		case ("featureGabor") :
	        		{
	        			gaborDescriptor = new Gabor();
	        			gaborDescriptor.setByteArrayRepresentation(f.getBinaryValue());
	        			break;
	        		}
	        		case ("featureTAMURA") :
	        		{
	        			tamuraDescriptor = new Tamura();
	        			tamuraDescriptor.setByteArrayRepresentation(f.getBinaryValue());
	        			break;
	        		}
	        	}
	        }
		}
	}
	
	private File downloadTemporaryImageFile(String url) throws IOException {
		// The ".bin" suffix sends the download into the image-decoding branch and never into the
		// .iis or .json branch.
		File file = File.createTempFile("tempfile", ".bin");
		URL downloadURL = new URL(url);
		URLConnection connection = downloadURL.openConnection();
		InputStream istream = connection.getInputStream();
		FileOutputStream localFile = new FileOutputStream(file);
		byte[] buffer = new byte[512];
		int bufferRead = -1;
		while (-1 != (bufferRead = istream.read(buffer))) {
			localFile.write(buffer, 0, bufferRead);
		}
		localFile.close();
		istream.close();

		return file;
	}

	private void initializeImageFromWebURL() throws IOException {
		File tempFile = downloadTemporaryImageFile(url);
		initializeImageFromFileSystem(tempFile.getAbsolutePath());
		tempFile.delete();
	}	
	
	@Deprecated
	public int[] getCeddDescriptorVectorInt()
	{
		if (ceddDescriptor == null)
			return null;
		byte[] ceddDescriptorVectorBytes = ceddDescriptor.getByteArrayRepresentation();
		int[] retval = new int[ceddDescriptorVectorBytes.length];
		for (int i = 0; i < ceddDescriptorVectorBytes.length; i++)
			retval[i] = ceddDescriptorVectorBytes[i];
		return retval;
	}
	
	public double[] getCeddDescriptorVectorDouble()
	{
		if (ceddDescriptor == null)
			return null;
		return ceddDescriptor.getDoubleHistogram();
	}

	public double[] getGaborDescriptorVectorDouble()
	{
		if (gaborDescriptor == null)
			return null;
		return gaborDescriptor.getDoubleHistogram();
	}

	public double[] getTamuraDescriptorVectorDouble()
	{
		if (tamuraDescriptor == null)
			return null;
		byte[] tamuraDescriptorVectorBytes = tamuraDescriptor.getByteArrayRepresentation();
		double[] retval = new double[tamuraDescriptorVectorBytes.length];
		for (int i = 0; i < tamuraDescriptorVectorBytes.length; i++)
			retval[i] = tamuraDescriptorVectorBytes[i];
		return retval;
	}

	public void initializeImageFromURL(String url) throws IOException {
		this.url = url;
		// The prefix test is case-sensitive, and url is assigned before branching because the
		// file-system branch passes it to the document builder.
		if (this.url.startsWith("http://") || this.url.startsWith("https://") || this.url.startsWith("ftp://"))
			initializeImageFromWebURL();
		else
			initializeImageFromFileSystem(this.url);
	}

	public void saveImageMetaDataToFile(String fileName) throws IOException {
		// The check runs before the output stream is opened, so no empty file is left behind when
		// there is no extractor.
		if (extractor == null) {
			throw (new IOException());
		}
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(
				fileName));
		writeObject(os);
		os.close();
	}

	/**
	 * The four objects must stay in this order, because readObject reads uuid, url, descriptor
	 * name and vector in exactly this sequence.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(uuid);
		out.writeObject(url);
		out.writeObject(extractor.getFeatureVectorDescription());
		out.writeObject(extractor.getFeatureVector(this));
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		uuid = (UUID) in.readObject();
		url = (String) in.readObject();
		double[] featureVector = null;
		byte[] featureVectorByte = null;
		String descriptorString = (String) in.readObject();

		// An unrecognised descriptor name leaves the extractor and descriptors as they were and
		// does not read the vector object.
		switch (descriptorString) {
		case ("featureCEDD"): {
			extractor = new LSHCeddExtractor();
			ceddDescriptor = new CEDD();
			featureVector = (double[]) in.readObject();
			featureVectorByte = new byte[featureVector.length];
			for (int i = 0; i < featureVector.length; i++)
				featureVectorByte[i] = (byte) featureVector[i];
			ceddDescriptor.setByteArrayRepresentation(featureVectorByte);
			break;
		}
		case ("featureGabor"): {
			extractor = new LSHGaborExtractor();
			gaborDescriptor = new Gabor();
			featureVector = (double[]) in.readObject();
			// The Gabor vector is converted with SerializationUtils.toByteArray instead of the
			// element-wise cast used for CEDD above.
			featureVectorByte = SerializationUtils
					.toByteArray(featureVector);
			gaborDescriptor.setByteArrayRepresentation(featureVectorByte);
			break;
		}
		}

	}

}
