/*
 * Walks a layout's items in document order and hands each one to abstract callbacks that a
 * subclass implements, so the subclass decides what to build from text, graphics, fields, tab
 * controls, portals, object styles and everything else. Text objects are split into string,
 * character-style and paragraph-style callbacks, and graphics are decoded into icons before being
 * passed on. Items nested inside button groups are processed recursively with the same dispatch.
 * The layout stored by parse is later read by objectsWithin, so parse must run first, and the
 * decoded-image cache lives for the whole parser instance.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.Bounds;
import com.nortetix.ddr.model.database.CharacterStyle;
import com.nortetix.ddr.model.database.DrawStyle;
import com.nortetix.ddr.model.database.GraphicObj;
import com.nortetix.ddr.model.database.GroupButtonObj;
import com.nortetix.ddr.model.database.Layout;
import com.nortetix.ddr.model.database.LayoutObject;
import com.nortetix.ddr.model.database.ObjectStyle;
import com.nortetix.ddr.model.database.ParagraphStyle;
import com.nortetix.ddr.model.database.PortalObj;
import com.nortetix.ddr.model.database.Stream;
import com.nortetix.ddr.model.database.Style;
import com.nortetix.ddr.model.database.TabControlObj;
import com.nortetix.ddr.model.database.TextObj;
import com.nortetix.ddr.model.database.ToolTip;

import jakarta.xml.bind.JAXBElement;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings( "unchecked" )
public abstract class LayoutParser {
	private static final Logger log = Logger.getLogger( LayoutParser.class.getName() );

	/**
	 * Counter used only to build icon descriptions; it is bumped twice per newly decoded image, so
	 * the first new PNG is described as "2.png".
	 */
	private int imageIndex = 0;

	/**
	 * Icons keyed by the String hash of their encoded data, kept across parse calls so identical
	 * image data reuses one Icon instead of decoding again.
	 */
	Map<Integer,Icon> imageByHashcode = new HashMap<>();
	/**
	 * Stays null until parse is called; objectsWithin dereferences it.
	 */
	private Layout layout;

	public void parse( Layout layout ) {
		this.layout = layout;

		final Iterable<?> items = layout.getObjectOrObjectStyle();

		processLayoutItems( items );
	}

	private void processLayoutItems( final Iterable<?> items ) {

		// ObjectStyle items go straight to objectStyle; any item that is neither that nor a
		// LayoutObject throws, abandoning the remaining items.
		objectItemLoop:
		for ( final Object layoutItem : items ) {
			if ( layoutItem instanceof ObjectStyle ) {
				objectStyle( (ObjectStyle)layoutItem );
				continue objectItemLoop;
 			}
			if ( !( layoutItem instanceof LayoutObject ) ) {
				throw new IllegalArgumentException( "Unexpected layout item: " + layoutItem );
			}

			final LayoutObject lo = (LayoutObject) layoutItem;

			// Each is the first matching entry or null, and callbacks receive them as is, so
			// subclasses must accept null bounds and draw style.
			final Bounds bounds = find( lo.getBoundsOrDrawStyleOrStyleId(), Bounds.class );
			final DrawStyle drawStyle = find( lo.getBoundsOrDrawStyleOrStyleId(), DrawStyle.class );
			final String type = lo.getType();
			// Type names are matched exactly and case-sensitively; anything unrecognised falls
			// through to other.
			if ( "Text".equals( type ) ) {
				if ( lo.getTextObj() != null ) {
					final TextObj textObj = lo.getTextObj();
					// Strings and "Data" elements from the character-style vector become
					// textObjString calls interleaved with style callbacks, so the subclass sees
					// text and styles in content order.
					for ( final Style style: textObj.getCharacterStyleVector().getStyle() ) {
						for ( final Object eachObject: style.getContent() ) {
							if ( eachObject instanceof  String ) {
								textObjString( lo, (String)eachObject, bounds, drawStyle );
							} else if ( eachObject instanceof JAXBElement && "Data".equals( ( (JAXBElement<?>)eachObject ).getName().getLocalPart() ) ) {
								textObjString( lo, String.valueOf( ( (JAXBElement<?>)eachObject ).getValue() ), bounds, drawStyle );
							} else if ( eachObject instanceof CharacterStyle ) {
								final CharacterStyle characterStyle = (CharacterStyle) eachObject;
								final Font readFont = readFont( characterStyle );
								textObjCharacterStyle( lo, characterStyle, readFont, bounds, drawStyle );
							} else if ( eachObject instanceof ParagraphStyle ) {
								textObjParagraphStyle( lo, (ParagraphStyle)eachObject, bounds, drawStyle );
							}
						}
					}

					// Strings here are skipped so text is not reported twice, but styles are
					// delivered again, so a subclass can receive the same kind of style callback
					// from both vectors.
					for ( final Style style: textObj.getParagraphStyleVector().getStyle() ) {
						for ( final Object eachObject: style.getContent() ) {
							if (eachObject instanceof String) {
								// already handled above
							} else if ( eachObject instanceof CharacterStyle ) {
								final CharacterStyle characterStyle = (CharacterStyle) eachObject;
								final Font readFont = readFont( characterStyle );
								textObjCharacterStyle( lo, characterStyle, readFont, bounds, drawStyle );
							} else if ( eachObject instanceof ParagraphStyle ) {
								textObjParagraphStyle( lo, (ParagraphStyle)eachObject, bounds, drawStyle );
							}
						}
					}
				}
			} else if ( "Graphic".equals( type ) ) {
				// The icon is null when there is no graphic object or no usable stream, and
				// graphic is still called with it.
				final Icon readGraphic = readGraphic( lo.getGraphicObj() );
				graphic( lo, readGraphic, bounds );
			} else if ( "Field".equals( type ) ) {
				// Only the first name content element is used, via toString; an empty list means
				// no field callback at all.
				@SuppressWarnings("rawtypes") final List nameContent = lo.getFieldObj().getName().getContent();
				if ( !nameContent.isEmpty() ) {
					final String name = nameContent.get( 0 ).toString();
					field( lo, name, bounds );
				} else {
					log.warning( "The field associated with this layout element has been deleted!" );
				}
			} else if ( "TabControl".equals( type ) ) {
				tabControl( lo, bounds );
			} else if ( "Portal".equals( type ) ) {
				portal( lo, lo.getPortalObj(), bounds );
			} else {
				other( lo, bounds );
			}

			// Runs after the item's own callback, so children of a group are reported after the
			// group object itself.
			for ( final Object misc : lo.getBoundsOrDrawStyleOrStyleId() ) {
				if ( misc instanceof Bounds ||
					 misc instanceof DrawStyle ||
					 misc instanceof TabControlObj ||
					 misc instanceof ToolTip ) {
					continue;
				}
				
				// only button groups contain nested layout items; everything else is skipped
				if ( misc instanceof GroupButtonObj ) {
					final GroupButtonObj group = (GroupButtonObj) misc;
					processLayoutItems( group.getObjectOrObjectStyle() );
				}
			}


		}
		
	}

	protected abstract void portal( LayoutObject lo, PortalObj portalObj, Bounds bounds );

	/**
	 * Matches by assignability, so subclasses of toFind also match; the first match wins.
	 */
	@Nullable
	public static<T> T find( final List<Object> misc, final Class<T> toFind ) {
		for ( final Object eachObject: misc ) {
			if ( toFind.isAssignableFrom( eachObject.getClass() ) ) {
				return (T)eachObject;
			}
		}
		return null;
	}

	/**
	 * Only top-level layout items are checked, so objects nested in button groups are never
	 * returned. Objects without Bounds are skipped, and a rectangle equal to the boundary is
	 * excluded; for a boundary of (0,0,100,100), an object at (10,10,20,20) is included but
	 * another at (0,0,100,100) is not.
	 */
	protected List<LayoutObject> objectsWithin( final Bounds bounds ) {
		final Rectangle2D boundary = rectFor( bounds );

		final ArrayList<LayoutObject> result = new ArrayList<>();

		for ( final Object eachItem: layout.getObjectOrObjectStyle() ) {
			if ( eachItem instanceof LayoutObject ) {
				final LayoutObject lo = (LayoutObject)eachItem;
				final Bounds eachBounds = find( lo.getBoundsOrDrawStyleOrStyleId(), Bounds.class );
				if ( eachBounds != null ) {
					final Rectangle2D eachRect = rectFor( eachBounds );
					if ( boundary.contains( eachRect ) && !boundary.equals( eachRect ) ) {
						result.add( lo );
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reads only the paragraph-style vector, concatenating raw strings and "Data" element values,
	 * then trims surrounding whitespace.
	 */
	protected static String plainTextFor( final TextObj textObj ) {
		final StringBuilder sb = new StringBuilder();
		for ( final Style eachStyle: textObj.getParagraphStyleVector().getStyle() ) {
			for ( final Object eachContent: eachStyle.getContent() ) {
				if ( eachContent instanceof JAXBElement ) {
					final JAXBElement<?> jaxbElement = (JAXBElement<?>)eachContent;
					if ( jaxbElement.getName().getLocalPart().equals( "Data" ) ) {
						sb.append( jaxbElement.getValue() );
					}
				} else if ( eachContent instanceof String ) {
					sb.append( eachContent );
				}
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Converts edge coordinates to origin plus size; left 10, top 20, right 110, bottom 70 gives
	 * width 100 and height 50.
	 */
	public static Rectangle2D rectFor( final Bounds eachBounds ) {
		return new Rectangle2D.Float( eachBounds.getLeft().floatValue(), eachBounds.getTop().floatValue(),
							eachBounds.getRight().floatValue() - eachBounds.getLeft().floatValue(),
							eachBounds.getBottom().floatValue() - eachBounds.getTop().floatValue() );
	}

	protected abstract void other( LayoutObject lo, Bounds bounds );
	protected abstract void tabControl( LayoutObject lo, Bounds bounds );

	protected abstract void field( LayoutObject lo, String name, Bounds bounds );

	protected abstract void graphic( LayoutObject lo, Icon icon, Bounds bounds );

	/**
	 * Text callbacks arrive in the order their content appears in the style vectors.
	 */
	protected abstract void textObjParagraphStyle( LayoutObject lo, ParagraphStyle paragraphStyle, Bounds bounds, DrawStyle drawStyle );

	protected abstract void textObjCharacterStyle( LayoutObject lo, CharacterStyle cs, Font readFont, Bounds bounds, DrawStyle drawStyle );

	protected abstract void textObjString( LayoutObject lo, String theString, Bounds bounds, DrawStyle drawStyle );

	private Icon readGraphic( final GraphicObj obj ) {
		if ( obj == null ) {
			return null;
		}

		// If several streams share a type, the last non-empty one wins.
		String jpegBytes = null;
		String gifBytes = null;
		String pngBytes = null;

		for ( final Stream eachStream: obj.getStream() ) {
			final String streamType = eachStream.getType();
			if ( streamType == null ) {
				continue;
			}
			if ( eachStream.getHexData() == null || eachStream.getHexData().length() == 0 ) {
				continue;
			}
			if ( "JPEG".equals( streamType ) ) {
                jpegBytes = eachStream.getHexData();
            } else if ( "GIFf".equals( streamType ) ) {
                gifBytes = eachStream.getHexData();
            } else if ( "PNGf".equals( streamType ) ) {
                pngBytes = eachStream.getHexData();
            }
		}

		// PNG is preferred over GIF, and GIF over JPEG; a decoding IOException is rethrown
		// unchecked.
		try {
			if ( pngBytes != null ) {
                return iconForData(pngBytes, "png");
            } else if ( gifBytes != null ) {
                return iconForData(gifBytes, "gif");
            } else if ( jpegBytes != null ) {
                return iconForData(jpegBytes, "jpg");
            }
		} catch ( final IOException e ) {
			throw new RuntimeException( e );
		}

		return null;
	}

	/**
	 * Called for each ObjectStyle item, including those nested in button groups.
	 */
	protected abstract void objectStyle( ObjectStyle objectStyle );

	/**
	 * The stream text is Base64-decoded here; on a cache hit the earlier Icon is returned and
	 * nothing is decoded.
	 */
	private Icon iconForData( final String data, final String extension ) throws IOException {
		final int hashCodeKey = data.hashCode();

		Icon result = imageByHashcode.get( hashCodeKey );
		if ( result == null ) {
			final byte[] imageBytes = Base64.getDecoder().decode( data );

			imageIndex++;
			final String description = ++imageIndex + "." + extension;

			result = new ImageIcon( imageBytes, description );

			imageByHashcode.put( hashCodeKey, result );
		} else {
			log.log( Level.FINER, "Found duplicate image" );
		}

		return result;
	}

	/**
	 * Strips a leading "#". Eight-character values and four-character ones (left-padded with four
	 * zeros) are never rotated; the result keeps the first six characters, right-padded with
	 * zeros. With rotation, "#112233" becomes "#331122"; "ABCD" becomes "#0000AB"; "AABBCCDD"
	 * becomes "#AABBCC".
	 */
	private String convertColorString( final String rawColorString, final boolean rotateRed ) {
		boolean rotate = rotateRed;
		String colorString;
		if ( rawColorString.startsWith( "#" ) ) {
			colorString = rawColorString.substring( 1 );
		} else {
			colorString = rawColorString;
		}
		if ( colorString.length() == 8 ) {
			rotate = false;
		} else if ( colorString.length() == 4 ) {
			colorString = "0000" + colorString;
			rotate = false;
		}

		String result = (colorString + "000000").substring( 0, 6 );
		if ( rotate ) {
			result = result.substring( 4, 6 ) + result.substring( 0, 4 );
		}

		result = "#" + result;

		return result;
	}

	/**
	 * Bit 0x100 of the face value sets bold and 0x200 sets italic, giving PLAIN, BOLD, ITALIC or
	 * BOLDITALIC; for example, family Arial, face 0x300 and size 12 decode "Arial-BOLDITALIC-12".
	 */
	private Font readFont( final CharacterStyle style ) {
		final int rawInt = style.getFace();
		final boolean bold = ( rawInt & 0x100 ) > 0;
		final boolean italic = ( rawInt & 0x200 ) > 0;

		String faceString = "";
		if ( bold ) {
            faceString += "BOLD";
        }
		if ( italic ) {
            faceString += "ITALIC";
        }
		if ( faceString.length() == 0 ) {
            faceString = "PLAIN";
        }

		return Font.decode( style.getFontFamily().getContent() + "-" + faceString + "-" + style.getFontSize() );
	}

}
