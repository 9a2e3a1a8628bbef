package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedOLAPDataWriteROM;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import org.w3c.dom.Element;

/**
 * This class serves as a container for a multidimensional data set derived from
 * the execution of Language Instructions.
 * 
 * 
 */

public class MultiDimResultSet extends AbstractResultSet implements ResultSetInterface
{
	private OLAPDataSetInterface _mdDataSet = null;

	/**
	 * Default constructor. Please note that the result set should be set using the proper mutator prior to calling
	 * utilization.
	 * 
	 */
	public MultiDimResultSet()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param olapDataSet
	 *            The multidimensional data set which will be used for this class
	 */
	public MultiDimResultSet(OLAPDataSetInterface olapDataSet)
	{
		_mdDataSet = olapDataSet;
	}

	/**
	 * Close the multidimensional query, effectively disconnecting from the underlying a ResultSet and cleaning up any
	 * associated resources.
	 * 
	 * @throws ExecutionException
	 *             Thrown if there was an error closing the underlying query.
	 */
	public void close() throws ExecutionException
	{
		super.close();
		try
		{
			_mdDataSet.close();

			if (Logger.isDebugEnabled(this))
			{
				Logger.debug(IQDataServicesResourceBundle.getStringResource("MultiDimResultSetClose.txt"),
						getClass());
			}
		}
		catch (OLAPException e)
		{
			Logger.error(IQDataServicesResourceBundle.getStringResource("MultiDimResultSetMetaEClose.txt"), getClass());
			throw new ExecutionException(e, e.getMessage());
		}
	}

	/**
	 * Write the result set to the log.
	 * 
	 * @throws ExecutionException
	 *             Thrown if errors were encountered while retrieving the result set metadata or data.
	 */
	public void displayResultSet() throws ExecutionException
	{

		try
		{
			OLAPDataSetInterface mdDataSet = (OLAPDataSetInterface) this.getResultSet();

			// The range 0 to -1 is passed to mean every cell. The formatted cells, axes, tuples
			// and tuple elements below use the same convention.
			Object[] cells = mdDataSet.getCells(0L, -1L);

			Logger.info(IQDataServicesResourceBundle
					.getStringResource("MultiDimResultSet.displayResultSet.unformattedcell.txt"), getClass());
			for (int i = 0; i < cells.length; i++)
			{
				// A null cell makes toString throw NullPointerException, which is outside the
				// OLAPException catch and so reaches the caller unwrapped.
				Logger.info(i + ": " + cells[i].toString(), getClass());
			}
			String[] formattedCells = mdDataSet.getFormattedCells(0L, -1L);
			Logger.info(IQDataServicesResourceBundle
					.getStringResource("MultiDimResultSet.displayResultSet.formattedcell.txt"), getClass());
			for (int i = 0; i < formattedCells.length; i++)
			{
				Logger.info(i + ": " + formattedCells[i], getClass());
			}

			ResultSetMetadataInterface rsm = mdDataSet.getResultSetMetadata();
			AxisInterface[] axes = rsm.getAxes(0, -1);

			Logger.info(IQDataServicesResourceBundle.getMessageString(
					"MultiDimResultSet.displayResultSet.axiscount.fmt.txt", new Object[] { new Integer(axes.length) }),
					getClass());

			for (int i = 0; i < axes.length; i++)
			{
				Logger.info(IQDataServicesResourceBundle.getMessageString(
						"MultiDimResultSet.displayResultSet.axisnumber.fmt.txt",
						new Object[] { new Integer(axes[i].getAxisNumber()) }), getClass());
				Logger.info(IQDataServicesResourceBundle.getMessageString(
						"MultiDimResultSet.displayResultSet.tuplecount.fmt.txt",
						new Object[] { new Integer(axes[i].getTupleCount()) }), getClass());
				Logger.info(IQDataServicesResourceBundle.getMessageString(
						"MultiDimResultSet.displayResultSet.tupledepth.fmt.txt",
						new Object[] { new Integer(axes[i].getMaximumTupleDepth()) }), getClass());

				String[] axisHeaders = axes[i].getAxisHeaders();
				Logger.info(IQDataServicesResourceBundle
						.getStringResource("MultiDimResultSet.displayResultSet.axisheader.txt"), getClass());
				for (int j = 0; j < axisHeaders.length; j++)
				{
					Logger.info(axisHeaders[j], getClass());
				}

				// Process the tuples for the axis
				System.out.println();
				TupleInterface[] tuples = axes[i].getTuples(0, -1);

				Logger.info(IQDataServicesResourceBundle.getMessageString(
						"MultiDimResultSet.displayResultSet.tuple1.fmt.txt",
						new Object[] { new Integer(tuples.length) }), getClass());
				for (int j = 0; j < tuples.length; j++)
				{
					Logger.info(IQDataServicesResourceBundle.getMessageString(
							"MultiDimResultSet.displayResultSet.tuple2.fmt.txt",
							new Object[] { new Integer(tuples[j].getTupleIndex()) }), getClass());
					TupleElementInterface[] tupleElements = tuples[j].getElements(0, -1);
					for (int k = 0; k < tupleElements.length; k++)
					{
						// getLabel, getName and the coordinate getters must return int values for
						// new Integer to compile. The tuple8 message below passes getLabel
						// unboxed.
						Logger.info(IQDataServicesResourceBundle.getMessageString(
								"MultiDimResultSet.displayResultSet.tuple3.fmt.txt",
								new Object[] { new Integer(tupleElements[k].getLabel()) }), getClass());
						Logger.info(IQDataServicesResourceBundle.getMessageString(
								"MultiDimResultSet.displayResultSet.tuple4.fmt.txt",
								new Object[] { new Integer(tupleElements[k].getMinimumCoordinate()) }), getClass());
						Logger.info(IQDataServicesResourceBundle.getMessageString(
								"MultiDimResultSet.displayResultSet.tuple5.fmt.txt",
								new Object[] { new Integer(tupleElements[k].getMaximumCoordinate()) }), getClass());
						Logger.info(IQDataServicesResourceBundle.getMessageString(
								"MultiDimResultSet.displayResultSet.tuple6.fmt.txt",
								new Object[] { new Integer(tupleElements[k].getLevelDepth()) }), getClass());
						TupleElementInterface tupleElement = (tupleElements[k]);
						Logger.info(IQDataServicesResourceBundle.getMessageString(
								"MultiDimResultSet.displayResultSet.tuple7.fmt.txt",
								new Object[] { new Integer(tupleElement.getName()) }), getClass());
						TupleInterface tuple = tupleElements[k].getTuple();
						
						// An element that has no owning tuple carries no axis, so the axis and
						// dimension output is skipped for it.
						if (tuple == null)
						{
							Logger
									.info(
											IQDataServicesResourceBundle
													.getStringResource("MultiDimResultSet.displayResultSet.tuplenull.txt"),
											getClass());
							continue;
						}

						AxisInterface axis = tuple.getAxis();
						Logger.info(IQDataServicesResourceBundle.getMessageString(
								"MultiDimResultSet.displayResultSet.tuple8.fmt.txt",
								new Object[] { tupleElements[k].getLabel(), new Integer(axis.getAxisNumber()) }),
								getClass());
						Logger
								.info(
										IQDataServicesResourceBundle
												.getStringResource("MultiDimResultSet.displayResultSet.dimensions.txt"),
										getClass());
						String[] dims = axis.getDimensionNames();
						for (int jj = 0; jj < dims.length; jj++)
						{
							Logger.info((new StringBuffer()).append(" ").append(dims[jj]).toString(), getClass());
						}

					}
				}
			}
		}
		catch (OLAPException e)
		{
			throw new ExecutionException(e, e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the multidimensional data set being used to represent this data set.
	 * 
	 * @return The multidimensional data set being used to represent this data set.
	 * 
	 * @throws ExecutionException
	 *             Thrown if there where any errors obtaining the multidimensional cellset.
	 * 
	 * @see com.ralnoro.iquery.execution2.ResultSetInterface#getResultSet()
	 */
	public Object getResultSet() throws ExecutionException
	{
		return _mdDataSet;
	}

	/**
	 * Returns the result set type.
	 * 
	 * @return the result set type, always 0.
	 * @see com.ralnoro.iquery.execution2.ResultSetInterface#getType()
	 */
	public int getType() throws ExecutionException
	{
		// Always returns 0, whatever data set is held.
		return 0;
	}

	/**
	 * Sets the result set for this multidimensional data set. The result will be closed when this instance of
	 * MultiDimResultSet is closed.
	 * 
	 * @param resultSet
	 *            The multidimensional result set.
	 */
	public void setResultSet(OLAPDataSetInterface resultSet)
	{
		_mdDataSet = resultSet;
	}

	/**
	 * @see ResultSetInterface#write(Element)
	 */
	public void write(Element parentElement) throws ExecutionException
	{
		try
		{
			EmbeddedOLAPDataWriteROM data = new EmbeddedOLAPDataWriteROM(_mdDataSet);
			data.setResultSetDate(getResultSetDate());
			data.write(parentElement);
		}
		catch (OutOfMemoryError e)
		{
			Logger.error(e.getLocalizedMessage(), this);
			throw new ExecutionException(IQDataServicesResourceBundle
					.getStringResource("MultiDimResultSet.write.outofmemory.txt"));
		}
		// Runs only after the embedded OLAP data has been written without error.
		super.write(parentElement);
	}

}
