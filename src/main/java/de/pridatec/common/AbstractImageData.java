package de.pridatec.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * One camera image handed to a RawImageInputStream: its size, its metadata and a stream over its
 * raw pixel data (16-bit little-endian samples, row by row).
 */
public abstract class AbstractImageData {

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract boolean isCompressed();

	public abstract ImageMetadata getMetadata();

	public abstract InputStream getInputStream() throws IOException;
}
