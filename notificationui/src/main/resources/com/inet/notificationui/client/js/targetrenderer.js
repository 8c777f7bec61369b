/* Shows a TargetValue as a list of names; a group with its parent path ("Root / Parent / Name"). */
var targetRenderer = ( function()
{
    function t( key )
    {
        return ( window.i18n && window.i18n[key] ) || key;
    }

    // parents come nearest first
    function path( entry )
    {
        return ( entry.parents || [] ).map( function( p ) { return p.displayName; } ).reverse().concat( entry.displayName ).join( ' / ' );
    }

    // targetValue: object or JSON text; onRemove( index ) is optional and adds a remove button to each entry
    function render( targetValue, container, onRemove )
    {
        if( typeof targetValue === 'string' )
        {
            try { targetValue = JSON.parse( targetValue ); } catch( e ) { targetValue = null; }
        }
        var targets = ( targetValue && targetValue.targets ) || [];
        var ul = document.createElement( 'ul' );
        ul.className = 'target-list';
        if( !targets.length )
        {
            ul.innerHTML = '<li class="target-empty"></li>';
            ul.firstChild.textContent = t( 'notification.targets.empty' );
        }
        targets.forEach( function( entry, index )
        {
            var li = ul.appendChild( document.createElement( 'li' ) );
            li.className = 'target-entry target-' + entry.entryType;
            li.textContent = ( entry.entryType === 'group' ? path( entry ) : entry.displayName ) + ' (' + t( 'notification.targets.' + entry.entryType ) + ')';
            li.title = ( entry.children || [] ).map( function( c ) { return c.displayName; } ).join( ', ' );
            if( onRemove )
            {
                var b = li.appendChild( document.createElement( 'button' ) );
                b.type = 'button';
                b.className = 'target-remove';
                b.textContent = '\u00d7';
                b.title = t( 'notification.targets.remove' );
                b.onclick = function() { onRemove( index ); };
            }
        } );
        container.innerHTML = '';
        return container.appendChild( ul );
    }

    return { render: render, path: path };
} )();
