/* The task planner's user-and-group field (type "USERANDGROUPSELECT"); value {"user":[ids],"group":[ids]}. */
var notificationTaskplanner = ( function()
{
    // onChange( newValueText ) is called when the user removes an entry
    function render( field, container, onChange )
    {
        var map;
        try { map = JSON.parse( field.value || '{}' ) || {}; } catch( e ) { map = {}; }
        var box = container.appendChild( document.createElement( 'div' ) );
        box.className = 'notification-field';
        box.textContent = ( window.i18n && window.i18n['notification.taskplanner.loading'] ) || '...';
        ( function show()
        {
            fetch( notificationTaskplanner.serviceUrl + 'notification_converttargets', { method: 'POST', credentials: 'same-origin',
                headers: { 'Content-Type': 'application/json' }, body: JSON.stringify( { targets: map } ) } ).then( function( res )
            {
                return res.ok ? res.json() : res.text().then( function( text ) { throw new Error( text || res.status ); } );
            } ).then( function( res )
            {
                targetRenderer.render( res.targetValue, box, function( index )
                {
                    var entry = res.targetValue.targets[index];
                    map[entry.entryType] = ( map[entry.entryType] || [] ).filter( function( id ) { return id !== entry.guid; } );
                    if( onChange )
                    {
                        onChange( JSON.stringify( map ) );
                    }
                    show();
                } );
            } ).catch( function( e )
            {
                box.className = 'notification-field error';
                box.textContent = e.message;
            } );
        } )();
        return box;
    }

    return { serviceUrl: '/service/', render: render };
} )();
