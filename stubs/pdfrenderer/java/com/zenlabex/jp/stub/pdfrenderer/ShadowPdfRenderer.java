/*
 * Stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer, native PDFium on a device), which this host
 * lacks: a Robolectric shadow of the members the app calls (open, page count, openPage, page size, render, close),
 * handing on to Apache PDFBox for the page count, the page sizes (in points, as Android gives them) and the page
 * pixels. render draws the whole page over the bitmap, scaled to it (the app passes no clip and no transform).
 * Registered for the tests and the start in src/test/resources/robolectric.properties.
 */
package com.zenlabex.jp.stub.pdfrenderer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // read from the file's start, as PDFium does; the descriptor stays open (the renderer's close closes it)
        FileChannel file = new FileInputStream(input.getFileDescriptor()).getChannel().position(0);
        document = Loader.loadPDF(new RandomAccessReadBuffer(Channels.newInputStream(file)));
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        throwIfClosed();
        document.close();
        document = null;
        input.close();
    }

    private void throwIfClosed() {
        if (document == null) {
            throw new IllegalStateException("Document already closed");
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        /** The page's visible box in points, turned as the page is shown. */
        private PDRectangle box() {
            PDPage page = renderer.document.getPage(index);
            PDRectangle box = page.getCropBox();
            return page.getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            if (destClip != null || transform != null) {
                throw new UnsupportedOperationException("only the whole page scaled to the bitmap");
            }
            int w = destination.getWidth();
            int h = destination.getHeight();
            // PDFBox clears to the background (here transparent) and draws the page; that goes over the bitmap
            BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = page.createGraphics();
            g.setBackground(new Color(0, true));
            new PDFRenderer(renderer.document).renderPageToGraphics(index, g, w / box().getWidth(), h / box().getHeight());
            g.dispose();
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            g = image.createGraphics();
            g.drawImage(page, 0, 0, null);
            g.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            renderer = null;
        }
    }
}
