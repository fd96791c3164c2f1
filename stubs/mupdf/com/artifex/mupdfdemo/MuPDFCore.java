/*
 * Stand-in for MuPDF's MuPDFCore, which no package registry serves. It opens the document with
 * PDFBox and counts its pages; it renders nothing.
 */
package com.artifex.mupdfdemo;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MuPDFCore {
	private final byte[] buffer;
	private int pageCount;

	public MuPDFCore(String path) throws Exception {
		this(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * Throws on what is not a PDF; a document that needs a password counts no pages until
	 * authenticatePassword opens it.
	 */
	public MuPDFCore(byte[] buffer) throws Exception {
		this.buffer = buffer;
		try (PDDocument document = Loader.loadPDF(buffer)) {
			pageCount = document.getNumberOfPages();
		} catch (InvalidPasswordException e) {
			pageCount = 0;
		}
	}

	public boolean authenticatePassword(String password) {
		try (PDDocument document = Loader.loadPDF(buffer, password)) {
			pageCount = document.getNumberOfPages();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int countPages() {
		return pageCount;
	}
}
